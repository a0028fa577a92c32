package com.example.swiftloan.ui.screens.history

internal class PaymentsTabItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Maps a list index to the content type of its item. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
