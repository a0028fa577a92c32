/*
 * Lists the app's destinations as singletons holding route templates. Destinations that take
 * arguments add createRoute, which fills the brace placeholders and substitutes defaults for
 * missing values.
 */
package com.example.swiftloan.ui.navigation

sealed class Screen(val route: String) {
    object Splash: Screen("splash")
    object Login: Screen("login")
    object Register: Screen("register")
    object Main: Screen("main")
    object ApplyLoan: Screen("apply_loan?categoryId={categoryId}") {
        /**
         * A null categoryId becomes 0, so createRoute() yields apply_loan?categoryId=0.
         */
        fun createRoute(categoryId: Int? = null) = "apply_loan?categoryId=${categoryId ?: 0}"
    }
    object PayNow: Screen("pay_now/{loanNo}?installmentNumber={installmentNumber}&step={step}") {
        /**
         * Null or non-positive installment numbers map to -1, so createRoute("L1", 0) gives
         * pay_now/L1?installmentNumber=-1&step=1.
         */
        fun createRoute(loanNo: String, installmentNumber: Int? = null, step: Int = 1) =
            "pay_now/$loanNo?installmentNumber=${installmentNumber?.takeIf { it > 0 } ?: -1}&step=$step"
    }
    object ApplicationStatus: Screen("application_status?applicationNo={applicationNo}") {
        fun createRoute(applicationNo: String? = null) = "application_status?applicationNo=${applicationNo ?: ""}"
    }
    object LoanDetails: Screen("loan_details/{loanNo}") {
        fun createRoute(loanNo: String) = "loan_details/$loanNo"
    }
}
