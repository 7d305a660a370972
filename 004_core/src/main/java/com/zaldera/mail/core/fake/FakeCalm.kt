package com.zaldera.mail.core.fake

import com.zaldera.mail.core.model.ScreenMark

/**
 * Short aliases for the ScreenMark values used across this package.
 */
internal val HELD = ScreenMark.HELD
internal val PASSED = ScreenMark.PASSED
