package com.zaldera.mail.ui.wizard

/** «Готово»: завершить визард и закрыть экран. */
internal suspend fun finishAndClose(state: WizardState, onClose: () -> Unit) { state.finish(); onClose() }
