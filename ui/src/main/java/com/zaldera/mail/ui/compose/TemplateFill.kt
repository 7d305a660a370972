package com.zaldera.mail.ui.compose

/**
 * Estado do preenchimento de um template com placeholders: [name] do template, [questions] a preencher,
 * e [undoHtml]/[undoSubject] com o corpo/assunto de antes, para o undo do preenchimento.
 */
data class TemplateFill(
    val name: String,
    val questions: List<String>,
    val undoHtml: String,
    val undoSubject: String,
)
