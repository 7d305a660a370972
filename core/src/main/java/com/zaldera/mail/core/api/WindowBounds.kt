package com.zaldera.mail.core.api

import kotlinx.serialization.Serializable

/** The window's position, size and maximized state. */
@Serializable
public data class WindowBounds(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val maximized: Boolean = false,
)
