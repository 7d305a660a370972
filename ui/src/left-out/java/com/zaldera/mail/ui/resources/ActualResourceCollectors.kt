/*
 * Supplies the actual values of the Res extension maps that look up each kind of resource by name.
 * Each map is built once, on first read, into a LinkedHashMap. The string map is filled by fifteen
 * collector calls and the plurals map by one, while the drawable, string array and font maps stay
 * empty.
 */
package com.zaldera.mail.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

internal actual val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    val map = LinkedHashMap<String, DrawableResource>()
    map
}

internal actual val Res.allStringResources: Map<String, StringResource> by lazy {
    val map = LinkedHashMap<String, StringResource>()
    // The collectors run in this order, and a LinkedHashMap iterates keys in first-insertion
    // order, so keys come back by group: 0, then 10 through 14, then 1 through 9.
    _collectMainString0Resources(map)
    _collectMainString10Resources(map)
    _collectMainString11Resources(map)
    _collectMainString12Resources(map)
    _collectMainString13Resources(map)
    _collectMainString14Resources(map)
    _collectMainString1Resources(map)
    _collectMainString2Resources(map)
    _collectMainString3Resources(map)
    _collectMainString4Resources(map)
    _collectMainString5Resources(map)
    _collectMainString6Resources(map)
    _collectMainString7Resources(map)
    _collectMainString8Resources(map)
    _collectMainString9Resources(map)
    map
}

internal actual val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    val map = LinkedHashMap<String, StringArrayResource>()
    map
}

internal actual val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    val map = LinkedHashMap<String, PluralStringResource>()
    _collectMainPlurals0Resources(map)
    map
}

internal actual val Res.allFontResources: Map<String, FontResource> by lazy {
    val map = LinkedHashMap<String, FontResource>()
    map
}
