/*
 * Holds a record draft together with its edit details, the crew count kept as raw text, the editor
 * and a reason, all in one serializable value.
 */
package za.co.nortetro.ui

import kotlinx.serialization.Serializable
import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.RecordDraft

@Serializable
data class FormState(
    val draft: RecordDraft,
    val editId: String? = null,
    val expectedVersion: Int = 0,
    val identityChanged: Boolean = false,
    val crewText: String = "1",
    val editor: Officer = Officer(),
    val reason: String = "",
)
