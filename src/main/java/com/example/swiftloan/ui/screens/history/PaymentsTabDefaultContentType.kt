/*
 * Content-type function that gives every item the same null type.
 */
package com.example.swiftloan.ui.screens.history

internal object PaymentsTabDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
