package za.co.nortetro.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import za.co.nortetro.domain.Officer

// State accessors used by the settings screen.
private fun setSiteText(site: MutableState<String>, s: String) {
    site.value = s
}

private fun sizeValue(size: MutableIntState): Int = size.intValue

private fun setSizeValue(size: MutableIntState, i: Int) {
    // Writing intValue triggers recomposition of any composable that reads this state.
    size.intValue = i
}

private fun numberText(number: MutableState<String>): String = number.value

private fun setNumberText(number: MutableState<String>, s: String) {
    number.value = s
}

private fun nameText(name: MutableState<String>): String = name.value

private fun setNameText(name: MutableState<String>, s: String) {
    name.value = s
}

private fun storageValue(storage: State<Pair<Long, Long>>): Pair<Long, Long> = storage.value

// Lays out the settings page list: site and size inputs, the officers keyed by company number,
// number and name inputs, actions and storage info.
private fun LazyListScope.pageContent(
  officers: List<Officer>,
  site: MutableState<String>,
  vm: RegisterViewModel,
  size: MutableIntState,
  number: MutableState<String>,
  name: MutableState<String>,
  storage: State<Pair<Long, Long>>,
  context: Context
) {
  // Items appear in the order they are added here, so moving a call moves that block on screen.
  item { PageHeader() }
  item { SiteInput(site, vm) }
  item { SizeInput(size) }
  item { SizeAction(vm, site, size) }
  item { ListHeader() }
  // Each companyNumber must be unique, since Compose lazy lists throw on duplicate keys; keying by
  // it keeps each row's state attached to its officer when the list changes order or size.
  items(officers, key = { it.companyNumber }) { officer ->
    OfficerRow(officer, number, name)
  }
  item { NumberInput(number, vm) }
  item { NameInput(name, vm) }
  item { NumberNameAction(vm, number, name) }
  item { SubmitAction(vm) }
  item { StorageInfo(storage, context) }
  item { DeleteAllAction() }
}
