/*
 * Maps a list index to its item's key by applying key to items[index].
 */
package com.example.swiftloan.ui.screens.history

internal class PaymentsTabItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
