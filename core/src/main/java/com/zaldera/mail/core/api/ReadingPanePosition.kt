package com.zaldera.mail.core.api

/**
 * Where the reading pane sits on a wide screen: RIGHT beside the list, BOTTOM below
 * the list, OFF gives the list the whole screen.
 */
enum class ReadingPanePosition {
    /**
     * OFF hides the reading pane rather than placing it anywhere.
     */
    RIGHT,
    BOTTOM,
    OFF,
}
