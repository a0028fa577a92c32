package com.example.swiftloan

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.swiftloan.data.model.PayEmiRequest
import com.example.swiftloan.data.model.PaymentRecordDto
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.ui.screens.history.PaymentCardContent
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** History tabs against the stand-in, logged in as the demo customer. */
@RunWith(AndroidJUnit4::class)
class HistoryScreenTest {
    @get:Rule(order = 0) val server = StubServerRule(demoLogin = true)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun repository() = LoanRepository(ApplicationProvider.getApplicationContext<Application>())

    /**
     * Polls for up to 10 seconds until some node contains text as a substring. Data arrives
     * asynchronously, so asserting without this wait would race the load.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openTab(tab: String) {
        waitFor("History")
        rule.onNodeWithText("History").performClick()
        rule.onNodeWithText(tab).performClick()
    }

    @Test
    fun applicationsTabOpensTheApplicationStatus() {
        openTab("Applications")
        waitFor("APP2026000087")
        rule.onNodeWithText("Instant Personal Loan").assertExists()
        rule.onNodeWithText("Disbursed").assertExists()
        rule.onNodeWithText("APP2026000087").performClick()
        waitFor("Application Reference")
    }

    @Test
    fun paymentsTabListsPaidAndPendingPayments() {
        runBlocking { repository().payEmi(PayEmiRequest("LN2026000123", "UTR900000004", 4442.44, installmentNumber = 4)) }
        openTab("Payments")
        waitFor("UTR: UTR900000004")
        rule.onNodeWithText("Pending Verification").assertExists()
        // Scrolls until a paid entry is found, which proves one is listed. It then returns to
        // index 0 before the first View Payment Schedule is tapped.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Paid ✓")).performScrollToIndex(0)
        rule.onAllNodesWithText("View Payment Schedule").onFirst().performClick()
        waitFor("Loan Details")
    }

    @Test
    fun unpaidOrUnsuccessfulPaymentShowsPendingNotPaid() {
        rule.runOnUiThread {
            rule.activity.setContent {
                Column {
                    // Both statuses must render as Pending Verification. The other arguments are
                    // neutral values because only the status label is checked.
                    listOf("Unpaid", "Unsuccessful").forEach { PaymentCardContent(PaymentRecordDto(paymentStatus = it), false, "", {}) }
                }
            }
        }
        rule.onAllNodesWithText("Pending Verification").assertCountEquals(2)
    }

    @Test
    fun closedLoansTabOpensTheLoan() {
        openTab("Closed Loans")
        waitFor("LN2025000045")
        rule.onNodeWithText("Amount: ₹20000.00", substring = true).assertExists()
        rule.onNodeWithText("Closed: 2025-", substring = true).assertExists()
        rule.onNodeWithText("LN2025000045").performClick()
        waitFor("Loan Details")
    }
}
