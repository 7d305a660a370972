package com.zaldera.mail.ui.theme

import com.zaldera.mail.core.api.AppSettings

/**
 * The outcome of a Theme-screen control change.
 *
 * @property settings  The settings snapshot to apply.
 * @property preview   The preview appearance to render.
 */
data class ThemeChange(val settings: AppSettings, val preview: ThemePreview)
