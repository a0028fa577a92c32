/*
 * Drives the Home screen through MainActivity after preparing a session directly with
 * LoanRepository, then checks what Home shows and where its taps lead. start() runs a repository
 * call under runBlocking and launches the activity only afterwards, so the session already exists
 * when the app starts. Helpers wait up to ten seconds for text, scroll the vertical scroller to a
 * node, and detect that Home has been replaced. The tests cover the demo customer, a newly
 * registered customer, and a server stopped after login.
 */
package com.example.swiftloan.home

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.swiftloan.MainActivity
import com.example.swiftloan.StubServerRule
import com.example.swiftloan.data.model.RegisterRequest
import com.example.swiftloan.data.repository.LoanRepository
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    /**
     * Order 0 puts the server up before anything the compose rule or the test starts.
     */
    @get:Rule(order = 0) val server = StubServerRule()
    /**
     * The empty compose rule launches no activity; start() launches MainActivity itself once the
     * session is prepared.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /** Runs [session] against the stand-in, then starts the app, which goes Splash → Main (Home). */
    private fun start(session: suspend LoanRepository.() -> Unit = { login("9876543210", "demo1234") }) {
        // runBlocking makes the session call finish before the activity is launched.
        runBlocking { LoanRepository(ApplicationProvider.getApplicationContext<Application>()).session() }
        ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Polls until at least one node has exactly this text; waitUntil throws after 10 000 ms.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun scrollTo(text: String): SemanticsNodeInteraction {
        // Requiring VerticalScrollAxisRange excludes horizontal scrollers, which also offer the
        // scroll-to-node action; onNode fails if more than one node still matches.
        rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText(text))
        return rule.onNodeWithText(text)
    }

    /** The next screen replaced Home and shows [detail]. */
    private fun waitForLeavingHome(detail: String) = rule.waitUntil(10_000) {
        // Both conditions are needed: the detail text alone can already be on Home (the loan
        // number is), so the missing Loan Categories heading is what shows that the screen
        // changed.
        rule.onAllNodesWithText("Loan Categories").fetchSemanticsNodes().isEmpty() &&
            rule.onAllNodesWithText(detail, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun demoCustomerSeesNameCategoriesLoanAndApplication() {
        start()
        waitFor("Loan Categories")
        rule.onNodeWithText("Ravi Kumar").assertIsDisplayed()
        rule.onNodeWithText("Personal Loan").assertIsDisplayed()
        // The loan and application numbers sit below the fold, so each is scrolled into view
        // before the display check.
        scrollTo("LN2026000123").assertIsDisplayed()
        scrollTo("APP2026000087").assertIsDisplayed()
    }

    @Test
    fun categoryWhileLoanActiveShowsRestriction() {
        start()
        waitFor("Loan Categories")
        // The demo customer has an active loan, so the tap is expected to be answered with a
        // restriction notice rather than the form.
        rule.onNodeWithText("Personal Loan").performClick()
        rule.onNodeWithText("Application Restricted").assertIsDisplayed()
        rule.onNodeWithText("Already a loan is active", substring = true).assertIsDisplayed()
    }

    @Test
    fun newCustomerCategoryOpensApplyForm() {
        start {
            // The customer created here has no loan yet, so the test expects Business Loan to open
            // the apply form.
            register(RegisterRequest("Asha Rao", "9123456780", "asha@example.com", "1995-05-05", "Female", "1 Main Road",
                "Bengaluru Urban", "Karnataka", "560001", "secret12", "secret12"))
            assignBranch("BLR001")
        }
        waitFor("Loan Categories")
        rule.onNodeWithText("Asha Rao").assertIsDisplayed()
        rule.onNodeWithText("Business Loan").performClick()
        waitForLeavingHome("Apply for Loan")
    }

    @Test
    fun payEmiOpensPayNowForTheLoan() {
        start()
        waitFor("Loan Categories")
        // The button is below the fold and is scrolled to before the click.
        scrollTo("Pay EMI / Pay Now").performClick()
        waitForLeavingHome("LN2026000123")
    }

    @Test
    fun serverDownShowsErrorWithRetry() {
        // Stopping after login but before launch leaves a stored session while every Home request
        // fails, so the app must offer Retry.
        start { login("9876543210", "demo1234"); server.stopServer() }
        waitFor("Retry")
        rule.onNodeWithText("Retry").assertIsDisplayed()
    }
}
