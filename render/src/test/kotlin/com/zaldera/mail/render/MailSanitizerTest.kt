package com.zaldera.mail.render

import com.zaldera.mail.core.api.SanitizeOptions
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MailSanitizerTest {
    private val mail = """
        <html><head><script>steal()</script></head><body onload="steal()">
        <p onclick="steal()">Hello <a href="javascript:steal()">bad</a></p>
        <form action="https://evil.example/post"><input name="password"></form>
        <img src="https://cdn.shop.example/banner.png" width="600" height="200">
        <img src="https://ct.sendgrid.net/wf/open?u=1" width="1" height="1">
        <img src="cid:Logo@shop">
        </body></html>
    """.trimIndent()

    @Test
    fun `scripts, handlers and forms go, remote images and trackers are blocked, cid images are inlined`() {
        val out = MailSanitizer.sanitize(mail, SanitizeOptions(inlineContentIds = setOf("logo@shop")))
        val html = out.html
        assertFalse("<script" in html || "steal" in html || "onload" in html || "onclick" in html)
        assertFalse("<form" in html || "<input" in html || "evil.example" in html)
        assertFalse("cdn.shop.example" in html)
        assertEquals(1, out.remoteImagesBlocked)
        assertEquals(1, out.trackersBlocked)
        assertEquals(setOf("ct.sendgrid.net"), out.trackerHosts)
        assertContains(html, "src=\"${VirtualOrigin.cidUrl("logo@shop")}\"")
        assertContains(html, MailSanitizer.CSP)
    }

    @Test
    fun `remote images load through the virtual origin once allowed, trackers never`() {
        val out = MailSanitizer.sanitize(mail, SanitizeOptions(allowRemoteImages = true))
        assertContains(out.html, VirtualOrigin.remoteUrl("https://cdn.shop.example/banner.png"))
        assertEquals(0, out.remoteImagesBlocked)
        assertFalse("sendgrid" in out.html)
        assertEquals("https://cdn.shop.example/banner.png", VirtualOrigin.remoteOf(VirtualOrigin.remoteUrl("https://cdn.shop.example/banner.png")))
    }

    @Test
    fun `a link whose text shows another site is flagged`() {
        val out = MailSanitizer.sanitize("""<a href="https://login.evil.example/x">https://www.mybank.example</a>""")
        assertEquals("https://login.evil.example/x", out.suspiciousLinks.single().target)
        assertTrue("data-1b-suspicious" in out.html)
    }

    @Test
    fun `plain text becomes html with clickable links and quotes`() {
        val html = MailSanitizer.plainTextToHtml("See www.example.com or write to ann@example.org\n> quoted <b>")
        assertContains(html, "<a href=\"https://www.example.com\">www.example.com</a>")
        assertContains(html, "<a href=\"mailto:ann@example.org\">ann@example.org</a>")
        assertContains(html, "<blockquote>quoted &lt;b&gt;\n</blockquote>")
    }

    @Test
    fun `link cleaning strips tracking parameters and unwraps redirectors`() {
        assertEquals(
            "https://shop.example/item?id=7#top",
            LinkCleaner.clean("https://shop.example/item?utm_source=news&id=7&fbclid=abc&mc_eid=9#top"),
        )
        assertEquals(
            "https://example.com/page",
            LinkCleaner.clean("https://www.google.com/url?q=https%3A%2F%2Fexample.com%2Fpage%3Futm_medium%3Demail"),
        )
        // Sign-in links keep the subscriber's own parameters, never the analytics ones.
        assertEquals("https://app.example/login?mc_eid=9", LinkCleaner.clean("https://app.example/login?mc_eid=9&utm_campaign=x"))
        val untouched = "https://example.com/?q=mail"
        assertEquals(untouched, LinkCleaner.clean(untouched))
    }
}
