/*
 * Five message tones, whose ordinals follow declaration order with Neutral as 0.
 */
package com.zaldera.mail.designsystem

enum class OneBTone { Neutral, Info, Success, Warning, Error }
