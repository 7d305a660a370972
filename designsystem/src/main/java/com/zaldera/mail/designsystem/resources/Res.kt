/*
 * Entry point for this module's resources. readBytes and getUri resolve a relative path under the
 * module's composeResources folder, and the nested objects are receivers for per-kind extension
 * properties.
 */
package com.zaldera.mail.designsystem.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
public object Res {
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/com.zaldera.mail.designsystem.resources/$path")

  public fun getUri(path: String): String =
      getResourceUri("composeResources/com.zaldera.mail.designsystem.resources/$path")

  /**
   * Empty receiver objects. Members such as Res.font.inter_bold come from extension properties
   * declared elsewhere in this package.
   */
  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
