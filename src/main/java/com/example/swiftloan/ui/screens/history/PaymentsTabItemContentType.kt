/*
 * Adapts a per-item content-type function to indexes by applying it to items[index].
 */
package com.example.swiftloan.ui.screens.history

internal class PaymentsTabItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
