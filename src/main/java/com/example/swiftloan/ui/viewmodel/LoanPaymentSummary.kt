/*
 * Holds the payment figures for one loan installment as an immutable value, with defaults so it
 * can exist before real data arrives.
 */
package com.example.swiftloan.ui.viewmodel

/**
 * Each field has a default, so callers can change single values through the generated copy;
 * interestRate stays text while amounts are doubles.
 */
data class LoanPaymentSummary(
    val loanAccountNo: String = "",
    val installmentNumber: Int = 1,
    val totalInstallments: Int = 12,
    val emiAmount: Double = 0.0,
    val fineAmount: Double = 0.0,
    val interestRate: String = "12.00",
    val interestAmount: Double = 0.0,
    val totalPayableAmount: Double = 0.0,
    val dueDate: String = "",
    val customerName: String = "Customer",
    val loanProduct: String = "Personal Loan"
)
