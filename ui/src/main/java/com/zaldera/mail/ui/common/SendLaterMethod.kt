/*
 * Lists the four ways scheduled sending can run, as exposed by SendLaterController.method.
 */
package com.zaldera.mail.ui.common

enum class SendLaterMethod { WINDOWS_TASK, SYSTEMD_TIMER, TRAY_AUTOSTART, APP_OPEN }
