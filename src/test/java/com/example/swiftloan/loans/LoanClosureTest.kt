/*
 * Walks the whole close-loan path in MainActivity: Loans tab, loan details, Close Loan with
 * confirmation, the success dialog, then the list refresh and the Closed Loans history. Three
 * ordered rules start the server, log the closing customer in through LoanRepository, and only
 * then let createAndroidComposeRule launch the activity, so the app opens with that session. Here
 * count() and waitFor() match by substring, so they also find nodes that merely contain the text.
 */
package com.example.swiftloan.loans

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.swiftloan.MainActivity
import com.example.swiftloan.StubServerRule
import com.example.swiftloan.data.repository.LoanRepository
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

/** Close Loan's success path, as the stand-in's customer whose one active loan is fully paid. */
@RunWith(AndroidJUnit4::class)
class LoanClosureTest {
    @get:Rule(order = 0) val server = StubServerRule()
    /**
     * ExternalResource.before runs between the server rule and the activity rule, because of their
     * order values.
     */
    @get:Rule(order = 1) val customer = object : ExternalResource() {
        override fun before() = runBlocking {
            LoanRepository(ApplicationProvider.getApplicationContext()).login("9840012345", "close1234")
            // ExternalResource.before returns Unit, so the block must end in Unit rather than
            // login's result.
            Unit
        }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    private fun waitFor(text: String) = rule.waitUntil(10_000) { count(text) > 0 }
    /**
     * Swipes down on the scrollable node; onNode fails if several nodes can scroll.
     */
    private fun pullToRefresh() = rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }

    @Test
    fun paidUpLoanClosesAndMovesToClosedLoans() {
        waitFor("Loans")
        rule.onNodeWithText("Loans").performClick()
        waitFor("LN2026000098")
        rule.onNodeWithText("LN2026000098").performClick()
        // The two spaces on each side of the bullet must match the rendered text; zero pending
        // means every instalment is paid.
        waitFor("EMIs paid: 3  •  EMIs pending: 0")
        // Close Loan may sit below the fold, hence the scroll first.
        rule.onNodeWithText("Close Loan").performScrollTo().performClick()
        rule.onNodeWithText("Confirm").performClick()
        waitFor("Loan Closed")
        rule.onNodeWithText("OK").performClick()
        // Once the loan is closed, the details screen stops offering Close Loan, and exactly one
        // node reads Closed.
        rule.waitUntil(10_000) { count("Close Loan") == 0 }
        assertEquals(1, rule.onAllNodesWithText("Closed").fetchSemanticsNodes().size)

        // The Loans tab keeps what it loaded until pulled; then the loan is gone. History, opened first now, has it.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back returns to the Loans tab, which still lists the loan from its earlier load.
        waitFor("LN2026000098")
        pullToRefresh()
        waitFor("No active loans")
        rule.onNodeWithText("History").performClick()
        rule.onNodeWithText("Closed Loans").performClick()
        waitFor("LN2026000098")
        // The expected closed date is today's local date in the ISO form LocalDate.toString gives.
        rule.onNodeWithText("Closed: ${LocalDate.now()}").assertExists()
    }
}
