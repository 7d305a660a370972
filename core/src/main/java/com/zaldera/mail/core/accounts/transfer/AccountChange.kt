package com.zaldera.mail.core.accounts.transfer

/** Something meaningful that differs between an existing account and an incoming one. */
enum class AccountChange { PASSWORD, SERVERS, SIGNATURES, ALIASES, SETTINGS }
