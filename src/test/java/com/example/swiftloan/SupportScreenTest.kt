package com.example.swiftloan

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.repository.Resource
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Support tabs against the stand-in, logged in as the demo customer. */
@RunWith(AndroidJUnit4::class)
class SupportScreenTest {
    @get:Rule(order = 0) val server = StubServerRule(demoLogin = true)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun repository() = LoanRepository(ApplicationProvider.getApplicationContext<Application>())

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openTab(tab: String) {
        waitFor("Support")
        rule.onNodeWithText("Support").performClick()
        rule.onNodeWithText(tab).performClick()
    }

    private fun serverTickets() = (runBlocking { repository().getTickets() } as Resource.Success).data.tickets

    @Test
    fun markAllReadClearsTheUnreadCount() {
        openTab("Alerts")
        // The seed starts with two unread notifications, so after Mark all read the count text
        // must change from 2 to 0.
        waitFor("2 unread")
        rule.onNodeWithText("EMI due soon").assertExists()
        rule.onNodeWithText("Mark all read").performClick()
        waitFor("0 unread")
        // Reading the count back from the server shows that the read state was sent, not only
        // redrawn.
        assertEquals(0, (runBlocking { repository().getNotifications() } as Resource.Success).data.unreadCount)
    }

    @Test
    fun newTicketIsListedAndSaved() {
        openTab("Tickets")
        waitFor("No tickets yet.")
        rule.onNodeWithText("Subject").performTextInput("Loan statement")
        rule.onNodeWithText("Message").performTextInput("Please email my statement.")
        rule.onNodeWithText("Submit Ticket").performScrollTo().performClick()
        waitFor("#1 • General Inquiry")
        assertEquals(listOf("Loan statement"), serverTickets().map { it.subject })
    }

    @Test
    fun emptyTicketIsRefused() {
        openTab("Tickets")
        waitFor("No tickets yet.")
        rule.onNodeWithText("Submit Ticket").performScrollTo().performClick()
        rule.onNodeWithText("Please enter a subject and a message.").assertExists()
        // Zero tickets on the server shows the blank form was refused without creating a ticket.
        assertEquals(0, serverTickets().size)
    }

    @Test
    fun pinSearchRequestShowsPending() {
        openTab("Branch")
        // Waiting for a seeded branch name makes sure the tab has loaded before the PIN field is
        // typed into.
        waitFor("Bengaluru MG Road")
        rule.onNodeWithText("PIN Code").performTextInput("560001")
        rule.onNodeWithText("Search").performClick()
        waitFor("Bengaluru Brigade Road")
        rule.onNodeWithText("Bengaluru Brigade Road").performScrollTo().performClick()
        rule.onNodeWithText("Reason for change").performScrollTo().performTextInput("Closer to my office")
        rule.onNodeWithText("Request Branch Change").performScrollTo().performClick()
        // Here Pending is the status of the branch change just requested.
        waitFor("Pending")
        rule.onNodeWithText("Pending").performScrollTo().assertIsDisplayed()
    }
}
