/*
 * Outcomes that SnackbarData resumes its continuation with, one per snackbar.
 */
package com.zaldera.mail.designsystem.touch

enum class SnackbarResult { ActionPerformed, Dismissed }
