package com.zaldera.mail.core.fake

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/** Espera a que un flujo emita y devuelve ese primer valor. */
suspend fun <T> Flow<T>.firstValue(): T = this.first()
