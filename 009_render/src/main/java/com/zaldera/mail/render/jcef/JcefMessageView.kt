package com.zaldera.mail.render.jcef

import java.awt.GraphicsEnvironment

/**
 * Scale factor of the default screen device, never below 1. Falls back to 1 when running headless
 * or when the scale can't be read.
 */
fun awtDeviceScale(): Float =
    runCatching {
        // Headless is checked first because AWT throws HeadlessException on screen queries there.
        if (GraphicsEnvironment.isHeadless()) 1f
        else GraphicsEnvironment.getLocalGraphicsEnvironment()
            .defaultScreenDevice
            .defaultConfiguration
            .defaultTransform
            .scaleX
            .toFloat()
    }.getOrDefault(1f).coerceAtLeast(1f)
