package com.zaldera.mail.ui.wizard

import androidx.compose.runtime.Composable

/** Содержимое экрана визарда с обработчиком закрытия. */
internal val accountWizardContent: @Composable (onClose: () -> Unit) -> Unit = { onClose -> AccountWizard(onClose) }
