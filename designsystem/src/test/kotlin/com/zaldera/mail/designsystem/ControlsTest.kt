package com.zaldera.mail.designsystem

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.touch.SwipeMath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ControlsTest {

    @Test
    fun `initials take two words and skip parentheses`() {
        assertEquals("AM", initialsOf("ana maría lópez"))
        assertEquals("JD", initialsOf("Jane (Work) Doe"))
        assertEquals("", initialsOf("  "))
    }

    @Test
    fun `menu below its anchor flips above when the window bottom is near`() {
        val p = MenuPositionProvider(MenuAnchor.Below(4.dp), marginPx = 16, gapPx = 4)
        val window = IntSize(800, 600)
        val popup = IntSize(200 + 32, 100 + 32)
        // Room below: the visible box starts 4px under the anchor.
        assertEquals(IntOffset(100 - 16, 64 - 16), p.calculatePosition(IntRect(100, 40, 180, 60), window, LayoutDirection.Ltr, popup))
        // No room below: the box ends 4px above the anchor instead.
        assertEquals(IntOffset(100 - 16, 556 - 4 - 100 - 16), p.calculatePosition(IntRect(100, 556, 180, 576), window, LayoutDirection.Ltr, popup))
    }

    @Test
    fun `swipe commits past the threshold or on a brisk same-way fling`() {
        val width = 1000f
        val density = 1f
        assertEquals(180f, SwipeMath.threshold(width, density))
        assertTrue(SwipeMath.commits(200f, 0f, width, density))
        assertFalse(SwipeMath.commits(100f, 0f, width, density))
        assertTrue(SwipeMath.commits(100f, 1500f, width, density))
        assertFalse(SwipeMath.commits(200f, -900f, width, density))
        assertEquals(15f, SwipeMath.resist(0f, 100f, allowed = false), 0.001f)
    }
}
