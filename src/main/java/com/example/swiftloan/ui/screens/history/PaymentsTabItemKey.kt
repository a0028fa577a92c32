package com.example.swiftloan.ui.screens.history

internal class PaymentsTabItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Maps a list index to the key of the item at that index. An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
