package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.Template

/** Orders templates by use count, most used first. */
internal class TemplateUsesComparator : Comparator<Template> {
    /**
     * Operands are swapped to sort descending, so uses 7 comes before uses 3.
     */
    override fun compare(a: Template, b: Template): Int = b.uses compareTo a.uses
}
