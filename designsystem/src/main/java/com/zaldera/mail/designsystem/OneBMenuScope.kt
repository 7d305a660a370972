package com.zaldera.mail.designsystem

/**
 * Scope for custom menu content; [dismiss] closes the menu.
 */
class OneBMenuScope(val dismiss: () -> Unit)
