/*
 * Builds name-keyed registries of the resource objects under Res and exposes them as read-only Map
 * views. The string and plural maps are filled on first access by passing one shared map to each
 * collector function. The drawable, string-array and font maps stay empty. The public extension
 * properties return the backing maps typed as Map, so callers get no mutating methods.
 */
package com.zaldera.mail.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val drawableResourcesMap: MutableMap<String, DrawableResource> by lazy {
    mutableMapOf()
}

private val stringResourcesMap: MutableMap<String, StringResource> by lazy {
    // Collectors run in the listed order, 0, then 10 to 17, then 1 to 9; if two add the same key,
    // the later put overwrites the earlier entry.
    mutableMapOf<String, StringResource>().apply { _collectMainString0Resources(this) ; _collectMainString10Resources(this) ; _collectMainString11Resources(this) ; _collectMainString12Resources(this) ; _collectMainString13Resources(this) ; _collectMainString14Resources(this) ; _collectMainString15Resources(this) ; _collectMainString16Resources(this) ; _collectMainString17Resources(this) ; _collectMainString1Resources(this) ; _collectMainString2Resources(this) ; _collectMainString3Resources(this) ; _collectMainString4Resources(this) ; _collectMainString5Resources(this) ; _collectMainString6Resources(this) ; _collectMainString7Resources(this) ; _collectMainString8Resources(this) ; _collectMainString9Resources(this) }
}

private val stringArrayResourcesMap: MutableMap<String, StringArrayResource> by lazy {
    mutableMapOf()
}

private val pluralStringResourcesMap: MutableMap<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>().apply { _collectMainPlurals0Resources(this) }
}

private val fontResourcesMap: MutableMap<String, FontResource> by lazy {
    mutableMapOf()
}


/**
 * The first read of any property below runs that map's lazy initializer; the default lazy mode is
 * synchronized, so it runs once even across threads.
 */
val Res.allDrawableResources: Map<String, DrawableResource>
    get() = drawableResourcesMap

val Res.allStringResources: Map<String, StringResource>
    get() = stringResourcesMap

val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = stringArrayResourcesMap

val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = pluralStringResourcesMap

val Res.allFontResources: Map<String, FontResource>
    get() = fontResourcesMap
