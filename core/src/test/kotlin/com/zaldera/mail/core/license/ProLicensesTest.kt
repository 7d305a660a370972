package com.zaldera.mail.core.license

import java.util.Base64
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals

class ProLicensesTest {

    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    @Test
    fun `a token the embedded keys did not sign is refused`() {
        val payload = b64("""{"v":1,"product":"pro","id":"LIC-42","name":"Ann"}""".toByteArray())
        val forged = "${ProLicenses.PREFIX}.$payload.${b64(Random(1).nextBytes(64))}"
        assertEquals(LicenseCheck.BadSignature, ProLicenses.verify(forged))
        // An unknown key id finds no key at all.
        val otherKid = b64("""{"v":1,"product":"pro","id":"LIC-42","kid":"mine"}""".toByteArray())
        assertEquals(LicenseCheck.BadSignature, ProLicenses.verify("${ProLicenses.PREFIX}.$otherKid.${b64(ByteArray(64))}"))
        assertEquals(LicenseCheck.Malformed, ProLicenses.verify("1BMAIL-PRO1.$payload"))
        assertEquals(LicenseCheck.Malformed, ProLicenses.verify("${ProLicenses.PREFIX}.$payload.${b64(ByteArray(10))}"))
    }
}
