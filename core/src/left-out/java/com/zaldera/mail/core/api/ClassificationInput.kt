package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.Address

/** Сигналы для эвристик классификации одного письма. */
data class ClassificationInput(
    val from: Address,
    val to: List<Address>,
    val subject: String,
    val headers: Map<String, String>,
    /** Отправитель — из моих контактов (известный, осознанный корреспондент). */
    val knownCorrespondent: Boolean,
    /** Это ответ на моё письмо. */
    val repliesToOwnMessage: Boolean = false,
)
