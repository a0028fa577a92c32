package com.example.swiftloan.apply

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.swiftloan.MainActivity
import com.example.swiftloan.StubServerRule
import com.example.swiftloan.data.model.RegisterRequest
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.repository.Resource
import com.example.swiftloan.ui.navigation.AppNavigation
import com.example.swiftloan.ui.navigation.Screen
import com.example.swiftloan.ui.theme.SwiftLoanTheme
import com.example.swiftloan.ui.viewmodel.AuthViewModel
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ApplyLoanFlowTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    private fun click(text: String) = rule.onAllNodesWithText(text)[0].performScrollTo().performClick()
    private fun bar(button: String) = rule.onNodeWithText(button).performClick()

    /** Answers the picker the screen just launched, as the system would, with [file]. */
    private fun pick(file: File) {
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        rule.runOnUiThread {
            rule.activity.activityResultRegistry.dispatchResult(started.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test
    fun submitsApplicationThenRefusesASecondOne() {
        val repo = LoanRepository(rule.activity)
        runBlocking {
            repo.register(RegisterRequest("Asha Rao", "9123456780", "asha@example.com", "1995-06-15", "Female",
                "5 Park Street, Mysuru", "Mysuru", "Karnataka", "570001", "secret12", "secret12"))
            repo.assignBranch("MYS001")
        }
        lateinit var nav: NavHostController
        rule.runOnUiThread {
            rule.activity.setContent {
                SwiftLoanTheme {
                    nav = rememberNavController()
                    AppNavigation(nav, ViewModelProvider(rule.activity)[AuthViewModel::class.java])
                }
            }
        }
        rule.waitForIdle()
        rule.runOnUiThread { nav.navigate(Screen.ApplyLoan.createRoute(1)) }

        // Registration filled the rest of step 1; category 1 preselects its first product on step 2.
        type("Father's Name *", "Mohan Rao"); type("Mother's Name *", "Sita Rao"); click("Single"); bar("Next")
        waitFor("Instant Personal Loan")
        type("Purpose of Loan *", "Medical expenses"); bar("Next")
        type("Aadhaar Number *", "123456789012")
        bar("Next")
        waitFor("Please enter a valid 12-digit Aadhaar Card Number")
        type("Aadhaar Number *", "234567890123"); type("PAN Number *", "ABCPR1234K"); bar("Next")
        type("Bank Name *", "Canara Bank"); type("Account Number *", "12345678901"); type("Confirm Account Number *", "12345678900"); bar("Next")
        waitFor("Confirm Bank Account Number does not match Bank Account Number")
        type("Confirm Account Number *", "12345678901"); type("IFSC Code *", "CNRB0001234"); bar("Next")
        // Each Upload opens the system picker, answered with a file; step 6 shows the masked summary.
        val doc = File.createTempFile("statement", ".pdf").apply { writeText("%PDF-1.4 test") }
        repeat(4) { click("Upload"); pick(doc) }
        bar("Next")
        waitFor("XXXX-XXXX-0123")
        click("Take Selfie")
        pick(File.createTempFile("selfie", ".png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) })
        rule.onNodeWithText("I declare", substring = true).performScrollTo().performClick()
        bar("Submit")

        waitFor("Application Reference")
        val app = (runBlocking { repo.getApplicationHistory() } as Resource.Success).data.applications.single()
        assertEquals("Submitted", app.currentStatus)
        rule.onNodeWithText(app.applicationNo).assertExists()
        rule.onNodeWithText("Loan Submitted").assertExists()
        val home = (runBlocking { repo.getHomeDashboard() } as Resource.Success).data
        assertEquals(app.applicationNo, home.latestApplication?.applicationNo)

        rule.runOnUiThread { nav.navigate(Screen.ApplyLoan.createRoute(null)) }
        waitFor("You already have an active loan application under process")
        rule.onNodeWithText("Track Application ${app.applicationNo}").performClick()
        waitFor("Application Reference")
    }
}
