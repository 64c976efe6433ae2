package za.co.nortetro.ui

// Maps an item index to the content type of the item at that index.
internal fun RegisterItemsContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = {
    contentType(items[it])
}
