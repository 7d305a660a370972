/*
 * Res resolves paths inside this module's resources. readBytes suspends to load a file's bytes and
 * getUri returns the file's URI, and both prefix the given relative path with the module's
 * composeResources folder.
 */
package com.zaldera.mail.ui.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri

@OptIn(InternalResourceApi::class)
object Res {

  /**
   * Paths are relative to this module's resource folder, so "files/a.txt" reads
   * composeResources/com.zaldera.mail.ui.resources/files/a.txt.
   */
  suspend fun readBytes(path: String): ByteArray = org.jetbrains.compose.resources.readResourceBytes("composeResources/com.zaldera.mail.ui.resources/$path")

  fun getUri(path: String): String = getResourceUri("composeResources/com.zaldera.mail.ui.resources/$path")

  object drawable

  object string

  object array

  object plurals

  object font

}
