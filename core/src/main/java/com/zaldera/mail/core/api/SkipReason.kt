package com.zaldera.mail.core.api

/** Why an imported account was skipped. */
enum class SkipReason { POP3, HTTP, NO_ADDRESS, UNKNOWN_TYPE, NO_SERVERS, DUPLICATE }
