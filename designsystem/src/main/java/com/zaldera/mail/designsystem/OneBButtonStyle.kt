package com.zaldera.mail.designsystem

/** The six button archetypes. */
enum class OneBButtonStyle { Standard, Primary, Subtle, Ghost, Pill, Danger }
