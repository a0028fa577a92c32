/*
 * UI tests of the Loans tab, Loan Details and Pay Now, built on a chain of helpers. openLoans
 * waits for the active loan in the list, openLoan opens it and waits for EMI #4 in the schedule,
 * and openPayNow taps the first Pay button. submitUtr steps through Proceed, Continue and Submit
 * Payment, typing a reference only when one is given. Checks count semantics nodes by text, and
 * the submission tests also read back through a separate LoanRepository to see what was recorded.
 */
package com.example.swiftloan.loans

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.swiftloan.MainActivity
import com.example.swiftloan.StubServerRule
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.repository.Resource
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Loans tab, Loan Details and Pay Now from MainActivity, as the demo customer. */
@RunWith(AndroidJUnit4::class)
class LoansFlowTest {
    @get:Rule(order = 0) val server = StubServerRule(demoLogin = true)
    /**
     * Order 1 launches MainActivity only after the server rule has run.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun repo() = LoanRepository(ApplicationProvider.getApplicationContext<Application>())
    /**
     * sub is passed positionally as onAllNodesWithText's substring flag; the default is exact
     * matching.
     */
    private fun count(text: String, sub: Boolean = false) = rule.onAllNodesWithText(text, sub).fetchSemanticsNodes().size
    private fun waitFor(text: String, sub: Boolean = false) = rule.waitUntil(10_000) { count(text, sub) > 0 }
    /**
     * Takes the first match, because labels such as Pay occur on several rows, then scrolls it
     * into view and clicks.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text)[0].performScrollTo().performClick()

    private fun openLoans() {
        waitFor("Loans")
        rule.onNodeWithText("Loans").performClick()
        waitFor("LN2026000123")
    }

    private fun openLoan() {
        openLoans()
        rule.onNodeWithText("LN2026000123").performClick()
        // EMI #4 appearing shows that the schedule has loaded.
        waitFor("EMI #4")
    }

    private fun openPayNow() {
        openLoan()
        click("Pay") // the first unpaid instalment, EMI #4
        waitFor("Installment 4 of 12")
    }

    private fun submitUtr(utr: String) {
        // The label includes the instalment amount 4442.44, so a different figure makes this click
        // fail.
        click("Proceed to Pay ₹4442.44")
        click("Continue")
        // An empty argument types nothing, which leaves the reference blank.
        if (utr.isNotEmpty()) rule.onNodeWithText("Transaction Reference (UTR)").performTextInput(utr)
        click("Submit Payment")
    }

    @Test fun loansTabListsTheActiveLoan() {
        openLoans()
        // Exactly one node names the product.
        assertEquals(1, count("Instant Personal Loan"))
        // The closed loan LN2025000045 must not appear in the active list.
        assertEquals(0, count("LN2025000045"))
    }

    @Test fun detailsShowServerFiguresAndSchedule() {
        openLoan()
        // Each text must appear exactly once; it is passed as the assertion message, so a failure
        // names it.
        listOf("₹50000.00", "12.00% p.a.", "12 Mos", "₹13327.32", "EMIs paid: 3  •  EMIs pending: 9").forEach { assertEquals(it, 1, count(it)) }
        // Exact matches: three rows read Paid and only EMI #4 reads Due.
        assertEquals(3, count("Paid"))
        assertEquals(1, count("Due"))
    }

    @Test fun payOnDueInstalmentShowsItsFiguresInPayNow() {
        openPayNow()
        // The due date, amount, customer name and loan number expected for instalment 4.
        listOf("2027-01-05", "₹4442.44", "Ravi Kumar", "LN2026000123").forEach { assertTrue(it, count(it) > 0) }
    }

    @Test fun payNowWithServerDownShowsTheErrorNotDefaultFigures() {
        openLoan()
        // Stopped after the details have loaded, so only the Pay Now load fails.
        server.stopServer()
        click("Pay")
        waitFor("Retry")
        // No Proceed button may be built while the figures failed to load.
        assertEquals(0, count("Proceed to Pay", sub = true))
    }

    @Test fun closeLoanWithDuesShowsServerRefusal() {
        openLoan()
        click("Close Loan")
        rule.onNodeWithText("Confirm").performClick()
        // The refusal must name the loan and its nine unpaid instalments; it is matched as a
        // substring.
        waitFor("Cannot close loan LN2026000123: 9 instalments", sub = true)
    }

    @Test fun blankUtrIsRefusedThenUtrSubmitsAsPending() {
        openPayNow()
        submitUtr("")
        waitFor("Enter the transaction reference", sub = true)
        // The same field is filled and the form submitted again, without going back through
        // Proceed.
        rule.onNodeWithText("Transaction Reference (UTR)").performTextInput("UTR900100200300")
        click("Submit Payment")
        waitFor("Payment Submitted")
        // The history is read straight from the repository once the UI has confirmed the
        // submission.
        val payments = runBlocking { (repo().getPaymentHistory("LN2026000123") as Resource.Success).data.payments }
        // A server record has a payment id; the repository's local overlay has none.
        assertTrue(payments.any { it.paymentId != null && it.transactionNo == "UTR900100200300" && it.verificationStatus == "Pending Verification" })
        click("Done")
        // After Done the schedule row is expected to read Pending verification, with a lower-case
        // v.
        waitFor("Pending verification")
    }

    @Test fun reusedUtrShowsServerError() {
        openPayNow()
        // A reference that already belongs to an earlier payment.
        submitUtr("UPI627810045101")
        waitFor("Transaction reference UPI627810045101 has already been used")
        assertNull(LoanRepository.getPendingPayment(repo().sessionManager, "LN2026000123", 4)) // a refused payment is not kept as pending
    }
}
