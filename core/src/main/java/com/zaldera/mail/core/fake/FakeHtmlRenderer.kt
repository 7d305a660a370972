package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.HtmlRenderer
import com.zaldera.mail.core.api.SanitizeOptions
import com.zaldera.mail.core.api.SanitizedHtml

/**
 * Test double for the HTML sanitizer: it strips scripts and inline event handlers, removes 1×1
 * trackers (recording their hosts), and blocks remote images unless they are allowed. NOT a
 * security-grade implementation.
 */
class FakeHtmlRenderer : HtmlRenderer {

  override fun sanitize(html: String, options: SanitizeOptions): SanitizedHtml {
    val trackers = mutableSetOf<String>()
    var trackerCount = 0
    var remoteCount = 0

    var text = html

    // Remove any <script> blocks.
    text = text.replace(Regex("(?is)<script.*?</script>"), "")

    // Remove inline event handlers like onclick="...".
    text = text.replace(Regex("""(?i)\son\w+="[^"]*""""), "")

    // Filter out 1×1 images (tracking pixels) and block other remote images unless allowed.
    text = text.replace(Regex("""(?is)<img\b[^>]*>""")) { m ->
      val tag = m.value
      val srcHost = Regex("""(?i)src="https?://([^/"]+)""").find(tag)?.groupValues?.get(1)
      val is1x1 = Regex("""(?i)width="1"""").containsMatchIn(tag) &&
        Regex("""(?i)height="1"""").containsMatchIn(tag)
      // The tracker branch comes first, so a remote 1×1 image is removed even when remote images
      // are allowed.
      when {
        srcHost != null && is1x1 -> {
          trackerCount++
          trackers.add(srcHost)
          ""
        }
        srcHost != null && !options.allowRemoteImages -> {
          remoteCount++
          ""
        }
        else -> tag
      }
    }

    // trackerHosts holds tracker hosts only. Hosts of other blocked images are not recorded.
    return SanitizedHtml(
      html = text,
      trackersBlocked = trackerCount,
      trackerHosts = trackers,
      remoteImagesBlocked = remoteCount,
      suspiciousLinks = emptyList(),
    )
  }

  /**
   * & is escaped first so the &lt;/&gt; entities added later are not escaped again. "a<b\nc"
   * becomes "a&lt;b<br>c".
   */
  override fun plainToHtml(plain: String): String =
    plain.lines().joinToString("<br>") { it.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") }
}
