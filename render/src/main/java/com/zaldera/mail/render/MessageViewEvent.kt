package com.zaldera.mail.render

sealed interface MessageViewEvent {
    /**
     * Carries both the target and its visible text so a handler can compare them; suspicious is
     * set by whoever builds the event.
     */
    data class LinkClicked(
        val url: String,
        val visibleText: String?,
        val suspicious: Boolean,
    ) : MessageViewEvent

    data class LinkHover(val url: String?) : MessageViewEvent

    data class SelectionChanged(val text: String) : MessageViewEvent

    /**
     * Height is in density-independent units; convert with the current density before using it as
     * pixels.
     */
    data class ContentHeight(val heightDp: Float) : MessageViewEvent

    /** Find-in-message result. */
    data class FindResult(val current: Int, val total: Int) : MessageViewEvent

    /** Content with this key has been painted. */
    data class Painted(val key: String) : MessageViewEvent

    /** The renderer crashed. */
    data object RendererCrashed : MessageViewEvent

    /** The rendering engine is unavailable; [reason] says why. */
    data class EngineUnavailable(val reason: String) : MessageViewEvent
}
