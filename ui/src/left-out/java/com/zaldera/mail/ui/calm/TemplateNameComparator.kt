package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.Template

/** Breaks ties of [base] by case-insensitive template name. */
internal class TemplateNameComparator(private val base: Comparator<Template>) : Comparator<Template> {
    override fun compare(a: Template, b: Template): Int {
        val c = base.compare(a, b)
        // Names are compared lowercased, so "Thanks" and "thanks" still tie and return 0.
        return if (c != 0) c else compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
