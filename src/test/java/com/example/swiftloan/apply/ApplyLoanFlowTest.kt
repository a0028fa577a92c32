package com.example.swiftloan.apply

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.swiftloan.MainActivity
import com.example.swiftloan.StubServerRule
import com.example.swiftloan.data.model.RegisterRequest
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.repository.Resource
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ApplyLoanFlowTest {
    private val repo by lazy { LoanRepository(ApplicationProvider.getApplicationContext()) }

    @get:Rule(order = 0) val server = StubServerRule()
    /** A new customer with a branch and no loan, logged in before the app starts. */
    @get:Rule(order = 1) val customer = object : ExternalResource() {
        // runBlocking returns its block's last value, so the trailing Unit gives before() the Unit
        // return type that ExternalResource requires.
        override fun before() = runBlocking {
            repo.register(RegisterRequest("Asha Rao", "9123456780", "asha@example.com", "1995-06-15", "Female",
                "5 Park Street, Mysuru", "Mysuru", "Karnataka", "570001", "secret12", "secret12"))
            repo.assignBranch("MYS001")
            Unit
        }
    }
    /**
     * Order 2 launches the activity only after the customer exists, so the app opens on Home for
     * that customer.
     */
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * performTextReplacement overwrites the field. Values prefilled from registration, or an
     * earlier rejected entry, are replaced rather than appended to.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    /**
     * Takes the first match because some labels, such as Upload, appear more than once on a step.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text)[0].performScrollTo().performClick()
    private fun bar(button: String) = rule.onNodeWithText(button).performClick()
    private fun listOnScreen() = rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    /** Answers the picker the screen just launched, as the system would, with [file]. */
    private fun pick(file: File) {
        // Robolectric records started activities instead of running them, so the picker request
        // and its request code are read from the activity's shadow.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        rule.runOnUiThread {
            // Dispatching RESULT_OK with a file URI under that request code delivers the reply to
            // the launcher that asked, as a real picker would.
            rule.activity.activityResultRegistry.dispatchResult(started.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test
    fun submitsApplicationThenRefusesASecondOne() {
        waitFor("Loan Categories")
        click("Personal Loan")

        // Registration filled the rest of step 1; category 1 preselects its first product on step 2.
        type("Father's Name *", "Mohan Rao"); type("Mother's Name *", "Sita Rao"); click("Single"); bar("Next")
        waitFor("Instant Personal Loan")
        // The calculator card follows the tenure picked: 24 monthly instalments on the ₹10,000 minimum.
        click("24 months"); waitFor("24 instalments"); rule.onNodeWithText("₹470.73").assertExists()
        type("Purpose of Loan *", "Medical expenses"); bar("Next")
        // This first number must be refused, as the error below shows. The second number on the
        // next line must be accepted, so the step's validation is checked both ways.
        type("Aadhaar Number *", "123456789012")
        bar("Next")
        waitFor("Please enter a valid 12-digit Aadhaar Card Number")
        type("Aadhaar Number *", "234567890123"); type("PAN Number *", "ABCPR1234K"); bar("Next")
        // The confirmation differs from the account number only in its last digit, which must
        // produce the mismatch error.
        type("Bank Name *", "Canara Bank"); type("Account Number *", "12345678901"); type("Confirm Account Number *", "12345678900"); bar("Next")
        waitFor("Confirm Bank Account Number does not match Bank Account Number")
        type("Confirm Account Number *", "12345678901"); type("IFSC Code *", "CNRB0001234"); bar("Next")
        // Each Upload opens the system picker, answered with a file; step 6 shows the masked summary.
        val doc = File.createTempFile("statement", ".pdf").apply { writeText("%PDF-1.4 test") }
        repeat(4) { click("Upload"); pick(doc) }
        bar("Next")
        // The masked Aadhaar ends in 0123, the last four digits of the accepted number.
        waitFor("XXXX-XXXX-0123")
        click("Take Selfie")
        // The selfie is a real 8×8 PNG written with ImageIO, unlike the PDF, which is a single
        // line of text.
        pick(File.createTempFile("selfie", ".png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) })
        rule.onNodeWithText("I declare", substring = true).performScrollTo().performClick()
        bar("Submit")

        waitFor("Application Reference")
        // single() requires the server to hold exactly one application for this customer. The
        // screen must show that application's number.
        val app = (runBlocking { repo.getApplicationHistory() } as Resource.Success).data.applications.single()
        rule.onNodeWithText(app.applicationNo).assertExists()
        rule.onNodeWithText("Loan Submitted").assertExists()

        // Back on Home, a refresh shows it in progress, and so does History; a second one is refused.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription("Refresh").performClick()
        // performScrollToNode throws while the node is absent, so runCatching turns each attempt
        // into a poll that ends once the list contains the application.
        rule.waitUntil(10_000) { runCatching { listOnScreen().performScrollToNode(hasText(app.applicationNo)) }.isSuccess }
        rule.onNodeWithText("History").performClick()
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitFor(app.applicationNo)
        rule.onNodeWithText("Submitted").assertExists()
        rule.onNodeWithText("Home").performClick()
        click("Apply Now")
        waitFor("Application Restricted")
        rule.onNodeWithText("You already have an active loan application under process", substring = true).assertExists()
        // The form itself, opened from the Loans tab, gives the reason and a way to the status.
        bar("Close")
        bar("Loans")
        // The customer has no loan yet, so Loans is empty and offers Apply Now.
        waitFor("No active loans")
        bar("Apply Now")
        // The button's label carries the application number, so finding it proves the form
        // recognised this particular pending application.
        waitFor("Track Application ${app.applicationNo}")
        bar("Track Application ${app.applicationNo}")
        waitFor("Application Reference")
    }
}
