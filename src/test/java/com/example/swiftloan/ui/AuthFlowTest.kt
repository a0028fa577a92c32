/*
 * Tests the sign-in journeys through MainActivity: registration with a branch choice, a rejected
 * password, logging out and in again, what a login writes to the log, and Splash skipping Login
 * when a token is saved. For the logged-in cases a session is made with LoanRepository under
 * runBlocking before ActivityScenario.launch; the compose rule is created empty and launches
 * nothing itself. waitForMain counts the app as on Main once all five bottom-tab labels are
 * present. The field helpers scroll a labelled node into view before typing or clicking.
 */
package com.example.swiftloan.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.swiftloan.MainActivity
import com.example.swiftloan.StubServerRule
import com.example.swiftloan.data.model.RegisterRequest
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.session.SessionManager
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Login, Register, Profile and Splash, driven from MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class AuthFlowTest {
    @get:Rule(order = 0) val server = StubServerRule()
    /**
     * Ordered after the server rule; the empty rule only gives access to the compose tree of the
     * activity the tests launch.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /** A saved token before launch stands for a restart after an earlier login. */
    private fun launch(loggedIn: Boolean = false) {
        // runBlocking finishes the login before the activity starts, so Splash finds the saved
        // token.
        if (loggedIn) runBlocking { LoanRepository(ApplicationProvider.getApplicationContext()).login("9876543210", "demo1234") }
        ActivityScenario.launch(MainActivity::class.java)
    }

    /** Registers a new customer on the stand-in, who takes a branch, and starts the app as them. */
    private fun launchRegistered() {
        runBlocking {
            LoanRepository(ApplicationProvider.getApplicationContext()).apply {
                register(RegisterRequest("Meera Nair", "9988776655", "meera@example.com", "1992-03-08", "Female", "12 Lake Road",
                    "Bengaluru Urban", "Karnataka", "560001", "meera1234", "meera1234"))
                // With a branch already assigned, the logout test expects Main right after logging
                // in again, without the branch picker.
                assignBranch("BLR001")
            }
        }
        ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Waits until a node with exactly this text exists; waitUntil throws after 10 000 ms.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun type(label: String, value: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(value)

    /**
     * Each tab label gets its own wait of up to 10 s, in turn.
     */
    private fun waitForMain() = listOf("Home", "Loans", "History", "Support", "Profile").forEach(::waitFor)

    @Test
    fun registerPicksBranchAndLandsOnMain() {
        launch()
        waitFor("Register")
        click("Register")
        // An empty form is submitted first and must show the fill-in message before any field is
        // typed.
        click("Create Account")
        waitFor("Please fill in all fields")
        type("Full Name", "Asha Rao")
        type("Mobile Number", "9123456780")
        type("Email", "asha@example.com")
        type("Date of Birth", "1995-06-15")
        type("Address", "5 Park Street")
        // State and district are picked by clicking the starred label and then the option; the
        // state is chosen first.
        click("State *")
        click("Karnataka")
        click("District / City *")
        click("Bengaluru Urban")
        type("PIN Code", "560001")
        type("Password", "secret123")
        type("Confirm Password", "secret123")
        click("Create Account")
        // A new customer has no branch, so the app asks for one before Main.
        waitFor("Choose your branch")
        click("Bengaluru Brigade Road")
        click("Confirm Branch")
        waitForMain()
    }

    @Test
    fun wrongPasswordShowsServerMessageAndStaysOnLogin() {
        launch()
        waitFor("Login")
        type("Mobile Number", "9876543210")
        type("Password", "wrong-pass")
        click("Login")
        waitFor("Invalid mobile number or password")
        // The Login heading is still present, so the app did not navigate away.
        rule.onNodeWithText("Welcome back").assertExists()
    }

    @Test
    fun logoutFromProfileThenLoginAgainReachesMain() {
        launchRegistered()
        waitForMain()
        rule.onNodeWithText("Profile").performClick()
        waitFor("Meera Nair")
        click("Log out")
        waitFor("Welcome back")
        type("Mobile Number", "9988776655")
        type("Password", "meera1234")
        click("Login")
        waitForMain()
    }

    @Test
    fun loginKeepsPasswordAndTokenOutOfTheLog() {
        // The handler keeps only each record's message, so the checks below search message text.
        val log = StringBuilder()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { log.appendLine(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        // Attached before launch so that the login request is captured from the start.
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(handler)
        try {
            launch()
            waitFor("Login")
            type("Mobile Number", "9876543210")
            type("Password", "demo1234")
            click("Login")
            waitForMain()
        } finally {
            // Removed in finally, so a failed wait does not leave the handler on the shared logger
            // for later tests.
            Logger.getLogger(OkHttpClient::class.java.name).removeHandler(handler)
        }
        // The token saved by this login is read from the SessionManager singleton; !! fails the
        // test if none was saved.
        val token = SessionManager.getInstance(ApplicationProvider.getApplicationContext()).getAuthToken()!!
        // Confirms the login request was logged at all, so the absence checks that follow mean
        // something.
        assertTrue(log.contains("login.php"))
        assertFalse(log.contains("demo1234") || log.contains(token))
    }

    @Test
    fun splashGoesStraightToMainWithSavedToken() {
        launch(loggedIn = true)
        waitForMain()
        // Checked once Main is up: no Login screen is present.
        rule.onNodeWithText("Welcome back").assertDoesNotExist()
    }
}
