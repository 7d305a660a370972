/*
 * Shared callback with no parameters that does nothing when called.
 */
package com.zaldera.mail.ui.main

internal val NoOpAction: () -> Unit = {}
