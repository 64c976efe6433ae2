package za.co.nortetro.ui

// Default content type for list items: none.
internal val RegisterItemsNullContentType: (Any?) -> Nothing? = { null }
