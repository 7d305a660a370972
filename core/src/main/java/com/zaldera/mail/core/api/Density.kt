package com.zaldera.mail.core.api

/** Плотность списка. */
enum class Density { COMPACT, NORMAL, ROOMY }
