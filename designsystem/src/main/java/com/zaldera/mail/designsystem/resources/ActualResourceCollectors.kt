/*
 * Builds, on first read, a name-to-resource map for each resource kind, each held in its own lazy
 * delegate and exposed as an extension property on Res. Only the font map receives entries, filled
 * by the font collector. The drawable, string, string-array and plural maps stay empty.
 */
@file:OptIn(InternalResourceApi::class)

package com.zaldera.mail.designsystem.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val allDrawableResourcesDelegate: Lazy<Map<String, DrawableResource>> = lazy {
  mutableMapOf<String, DrawableResource>()
}
public val Res.allDrawableResources: Map<String, DrawableResource>
  get() = allDrawableResourcesDelegate.value
/**
 * Like the drawable map, this one stays empty because no collector runs inside its lazy block.
 */
private val allStringResourcesDelegate: Lazy<Map<String, StringResource>> = lazy {
  mutableMapOf<String, StringResource>()
}
public val Res.allStringResources: Map<String, StringResource>
  get() = allStringResourcesDelegate.value
private val allStringArrayResourcesDelegate: Lazy<Map<String, StringArrayResource>> = lazy {
  mutableMapOf<String, StringArrayResource>()
}
public val Res.allStringArrayResources: Map<String, StringArrayResource>
  get() = allStringArrayResourcesDelegate.value
private val allPluralStringResourcesDelegate: Lazy<Map<String, PluralStringResource>> = lazy {
  mutableMapOf<String, PluralStringResource>()
}
public val Res.allPluralStringResources: Map<String, PluralStringResource>
  get() = allPluralStringResourcesDelegate.value
private val allFontResourcesDelegate: Lazy<Map<String, FontResource>> = lazy {
  val map = mutableMapOf<String, FontResource>()
  // The collector fills this map before it is returned, so the first read of allFontResources also
  // initializes every individual font delegate.
  _collectCommonMainFont0Resources(map)
  map
}
public val Res.allFontResources: Map<String, FontResource>
  get() = allFontResourcesDelegate.value
