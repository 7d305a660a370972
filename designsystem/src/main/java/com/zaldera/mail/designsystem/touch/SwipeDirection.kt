/*
 * Names the two horizontal swipe directions by start and end edges.
 */
package com.zaldera.mail.designsystem.touch

enum class SwipeDirection { StartToEnd, EndToStart }
