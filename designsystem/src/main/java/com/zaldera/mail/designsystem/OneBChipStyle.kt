package com.zaldera.mail.designsystem

/** Chip appearance variants. */
enum class OneBChipStyle { Neutral, Account, Category, Outline, Accent }
