/*
 * Besides printing the tree, checks the initial status texts and that all nine icons are present
 * by content description.
 */
package com.example.mapnavigation

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Starts the app as Android would and prints what its main screen shows (the README's start command). */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule(order = 0)
    val setup = AppSetup()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheMainScreen() {
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        assertTrue(rule.exists("지도 파일(.map)을 선택해주세요."))
        assertTrue(rule.exists("블루투스: 연결 안됨"))
        listOf("map", "theme", "loc", "record", "poi", "goto_icon", "height", "menu", "rtkmap").forEach {
            // assertExists fails unless a node carries the description, so one missing icon fails
            // the test.
            rule.onNodeWithContentDescription(it).assertExists()
        }
    }
}
