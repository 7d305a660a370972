/*
 * Declares four Inter font weights as FontResource values, each built lazily on the first access
 * of its Res.font extension property. A collector then registers them by name for the all-fonts
 * map. Each resource holds a single item with an empty qualifier set.
 */
@file:OptIn(InternalResourceApi::class)

package com.zaldera.mail.designsystem.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Path prefix for every font item. It matches the prefix that Res.readBytes and Res.getUri add, so
 * MD + "font/inter_bold.ttf" names the same file as Res.readBytes("font/inter_bold.ttf").
 */
private const val MD: String = "composeResources/com.zaldera.mail.designsystem.resources/"

@ResourceContentHash(1050858795)
private val inter_boldDelegate: Lazy<FontResource> = lazy {
      FontResource(
  id = "font:inter_bold",
  items = setOf(
    ResourceItem(
      setOf(),
      MD + "font/inter_bold.ttf",
      -1,
      -1,
    ),
  )
,
)
    }
public val Res.font.inter_bold: FontResource
  get() = inter_boldDelegate.value
@ResourceContentHash(1786385178)
private val inter_mediumDelegate: Lazy<FontResource> = lazy {
      FontResource(
  id = "font:inter_medium",
  items = setOf(
    ResourceItem(
      setOf(),
      MD + "font/inter_medium.ttf",
      -1,
      -1,
    ),
  )
,
)
    }
public val Res.font.inter_medium: FontResource
  get() = inter_mediumDelegate.value
@ResourceContentHash(1528770368)
private val inter_regularDelegate: Lazy<FontResource> = lazy {
      FontResource(
  id = "font:inter_regular",
  items = setOf(
    ResourceItem(
      setOf(),
      MD + "font/inter_regular.ttf",
      -1,
      -1,
    ),
  )
,
)
    }
public val Res.font.inter_regular: FontResource
  get() = inter_regularDelegate.value
@ResourceContentHash(-1861677482)
private val inter_semiboldDelegate: Lazy<FontResource> = lazy {
      FontResource(
  id = "font:inter_semibold",
  items = setOf(
    ResourceItem(
      setOf(),
      MD + "font/inter_semibold.ttf",
      -1,
      -1,
    ),
  )
,
)
    }
public val Res.font.inter_semibold: FontResource
  get() = inter_semiboldDelegate.value
/**
 * Keys are the bare names without the "font:" id prefix, so map["inter_bold"] holds the resource
 * whose id is "font:inter_bold". Reading each property here forces its lazy delegate.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map["inter_bold"] = Res.font.inter_bold
  map["inter_medium"] = Res.font.inter_medium
  map["inter_regular"] = Res.font.inter_regular
  map["inter_semibold"] = Res.font.inter_semibold
}
