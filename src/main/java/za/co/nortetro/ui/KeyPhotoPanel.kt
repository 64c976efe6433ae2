/*
 * Shows the key's photo with a capture action that asks the view model for a KEY photo. Whether
 * the photo is shown as selected depends on whether a record is being edited.
 */
package za.co.nortetro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import za.co.nortetro.domain.KeyData
import za.co.nortetro.domain.PhotoKind
import za.co.nortetro.domain.RecordDraft

internal class KeyPhotoPanel(
    private val key: KeyData,
    private val vm: RegisterViewModel,
    private val editing: Boolean,
    private val draft: RecordDraft,
) {
    context(_: LazyItemScope)
    @Composable
    fun Content() {
        PhotoPanel(
            label = "Photo of Key",
            photo = key.photo,
            onCapture = { vm.capture(PhotoKind.KEY) },
            error = vm.errors["photo"],
            selected = if (editing) key.photo?.draftId == draft.id else true,
        )
    }
}
