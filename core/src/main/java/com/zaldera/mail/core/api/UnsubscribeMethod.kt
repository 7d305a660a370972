package com.zaldera.mail.core.api

/**
 * How a message offers unsubscribing.
 *
 *  - [ONE_CLICK] — one-click unsubscribe.
 *  - [EMAIL] — unsubscribe by sending an e-mail.
 *  - [WEBSITE] — unsubscribe on a website.
 *  - [NONE] — no usable link.
 */
public enum class UnsubscribeMethod { ONE_CLICK, EMAIL, WEBSITE, NONE }
