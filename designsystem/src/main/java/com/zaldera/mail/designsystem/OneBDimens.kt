package com.zaldera.mail.designsystem

import androidx.compose.ui.unit.dp

/**
 * Fixed mail chrome geometry, as Dp.
 */
object OneBDimens {
    // ── Titlebar / app bar ─────────────────────────────────────────────────
    /** Custom titlebar row height. */
    val titleBarHeight = 48.dp
    // ── Status bar / ribbon ────────────────────────────────────────────────
    /** Bottom status bar. */
    val statusBarHeight = 28.dp
    /** Ribbon tab row. */
    val ribbonTabsHeight = 40.dp
    /** Ribbon command bar height. */
    val ribbonBarHeight = 50.dp
    /** Leftmost App Bar column width. */
    val appBarWidth = 52.dp
    /** Window button width inside the titlebar. */
    val windowButtonWidth = 46.dp
    // ── Icons ──────────────────────────────────────────────────────────────
    val iconSize = 20.dp
    /**
     * Icon button sizes 28, 32 and 36 dp around the 20 dp icon leave 4, 6 and 8 dp on each side.
     */
    val iconButton = 32.dp
    val iconButtonSmall = 28.dp
    val iconButtonLarge = 36.dp
    // ── Left folder pane ───────────────────────────────────────────────────
    val folderPaneMin = 228.dp
    /**
     * Keep folderPaneMin <= folderPaneDefault <= folderPaneMax, so the default lies inside the
     * resize range.
     */
    val folderPaneDefault = 248.dp
    val folderPaneMax = 288.dp
    // ── Middle message list ────────────────────────────────────────────────
    val listMin = 380.dp
    /**
     * Same ordering rule as the folder pane: 380 <= 432 <= 500 dp.
     */
    val listDefault = 432.dp
    val listMax = 500.dp
    // ── Right reading pane ─────────────────────────────────────────────────
    /** Maximum body line measure. */
    val readingMaxLine = 780.dp
    // ── Splitters ──────────────────────────────────────────────────────────
    /** Splitter hit width. */
    val splitter = 10.dp
    // ── Controls ───────────────────────────────────────────────────────────
    val buttonHeight = 34.dp
    /**
     * buttonHeight matches the 34 dp commandHeight used by Normal and Roomy density.
     */
    val buttonHeightLarge = 40.dp
    val inputHeight = 40.dp
    // ── Minimum window ─────────────────────────────────────────────────────
    val minWindowWidth = 1280.dp
    val minWindowHeight = 720.dp
}
