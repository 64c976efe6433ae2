package za.co.nortetro.ui

// Maps an item index to the key of the item at that index.
internal fun RegisterItemsKey(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = {
    key(items[it])
}
