package com.zaldera.mail.ui.wizard

/** «Готово»: завершить визард и сбросить его состояние. */
internal suspend fun finishAndReset(state: WizardState) { state.finish(); state.reset() }
