/*
 * Names the two stages of a payment modal: choosing a method, then paying.
 */
package com.example.swiftloan.ui.components

enum class PaymentModalPhase {
    METHOD_SELECTION,
    PAYMENT_FLOW
}
