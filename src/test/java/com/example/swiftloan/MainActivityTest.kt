package com.example.swiftloan

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAndReachesLoginWhenLoggedOut() {
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Welcome back").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun checkedInRJavaMatchesResourceTableAndSplashLogoShows() {
        // With the clock paused after one frame, the splash is still showing, so its logo can be
        // asserted before the app moves on.
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithContentDescription("SwiftLoan Logo").assertIsDisplayed()

        val res = rule.activity.resources
        val types = R::class.java.declaredClasses
        assertEquals(setOf("color", "drawable", "mipmap", "string", "style", "xml"), types.map { it.simpleName }.toSet())
        types.forEach { type ->
            type.declaredFields.forEach { field ->
                val id = field.getInt(null)
                assertEquals(field.name, type.simpleName, res.getResourceTypeName(id))
                // Resource entry names may contain dots that R field names spell as underscores,
                // so dots are mapped to underscores before comparing.
                assertEquals(field.name, res.getResourceEntryName(id).replace('.', '_'))
            }
        }
    }
}
