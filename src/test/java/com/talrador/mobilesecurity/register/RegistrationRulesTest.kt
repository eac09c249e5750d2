/*
 * Checks the registration validators and the parsers of the server's replies with plain JUnit,
 * without Robolectric. code runs a validator and turns its single callback into a number, using
 * the reason code on failure. The tests run each style's email, device name and member id rules
 * over tables of inputs and expected codes. They then parse registration, licence, hardware id and
 * config replies, including the malformed ones whose constructors throw.
 */
package com.talrador.mobilesecurity.register

import com.talrador.mobilesecurity.network.checklicense.CheckLicenseServerResponse
import com.talrador.mobilesecurity.network.getconfig.GetConfigServerResponse
import com.talrador.mobilesecurity.network.register.RegistrationResponse
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.network.updatehwid.UpdateHWIDServerResponse
import com.talrador.mobilesecurity.register.validator.RegistrationStyle1Validator
import com.talrador.mobilesecurity.register.validator.RegistrationStyle2Validator
import com.talrador.mobilesecurity.register.validator.RegistrationStyle3Validator
import com.talrador.mobilesecurity.register.validator.RegistrationStyle4Validator
import com.talrador.mobilesecurity.register.validator.RegistrationStyle7Validator
import com.talrador.mobilesecurity.register.validator.RegistrationStyle8Validator
import com.talrador.mobilesecurity.register.validator.RegistrationStyle9Validator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The validators' rules (first failure wins; 0 = passed) and the parsing of the licence server's replies. */
class RegistrationRulesTest {
    private val email = "jane@example.com"
    /**
     * A 31-character value that fails the device-name length check with 23 in styles 3, 4 and 9.
     * Style 1 reports it as 21 instead.
     */
    private val long31 = "x".repeat(31)

    /**
     * single() fails if a validator calls back zero times or more than once, so every validation
     * must end in exactly one callback.
     */
    private fun code(validator: RegistrationValidator): Int {
        val codes = ArrayList<Int>()
        validator.validateCreds(object : RegistrationValidatorHandler {
            override fun onLoginCredentialsCheckSuccess(creds: RegistrationCreds) { codes.add(0) }
            override fun onLoginCredentialCheckFailed(reasonCode: Int) { codes.add(reasonCode) }
        })
        return codes.single()
    }

    /**
     * The named defaults let each case set only the fields under test. All other fields stay
     * empty.
     */
    private fun creds(email: String = "", device: String = "", member: String = "", last: String = "") =
        RegistrationCreds(email, device, member, lastName = last)

    @Test
    fun emailRulesOfStyles2And3And7And8And9() {
        // An empty email gives 1, a 152-character email gives 3, and one without a dot after the @
        // gives 2. All five styles return the same codes.
        val emailOnly = mapOf("" to 1, "a".repeat(140) + "@example.com" to 3, "jane@example" to 2)
        for ((address, expected) in emailOnly) {
            // The device name and member id are held fixed, so each case differs only by its
            // email.
            val c = creds(address, "Pixel 7", "123456")
            for (v in listOf(RegistrationStyle2Validator(c), RegistrationStyle3Validator(c), RegistrationStyle7Validator(c),
                    RegistrationStyle8Validator(c), RegistrationStyle9Validator(c))) {
                assertEquals("$address ${v.javaClass.simpleName}", expected, code(v))
            }
        }
    }

    @Test
    fun deviceNameRules() {
        // An empty name gives 21, 31 characters give 23 and parentheses give 22. Underscores,
        // hyphens, spaces and accented letters all pass.
        for ((name, expected) in mapOf("" to 21, long31 to 23, "Pixel 7 (Pro)" to 22, "Mi_9-Lite Žé" to 0)) {
            assertEquals(name, expected, code(RegistrationStyle3Validator(creds(email, name, "M-1"))))
            assertEquals(name, expected, code(RegistrationStyle9Validator(creds(email, name, "123456"))))
        }
        // Style 7 accepts the parentheses that styles 3 and 9 refuse.
        assertEquals(0, code(RegistrationStyle7Validator(creds(email, "Pixel 7 (Pro)", "42"))))
        assertEquals(23, code(RegistrationStyle4Validator(creds(device = long31, member = "42", last = "Doe"))))
        assertEquals(21, code(RegistrationStyle1Validator(creds(device = long31, member = "42"))))
    }

    @Test
    fun memberIdAndCodeRules() {
        // Style 1 member id: empty or 31 digits gives 11, a non-digit gives 12, and four digits
        // pass.
        val style1 = mapOf("" to 11, "1".repeat(31) to 11, "12a" to 12, "1234" to 0)
        style1.forEach { (m, expected) -> assertEquals(m, expected, code(RegistrationStyle1Validator(creds(device = "Pixel", member = m)))) }
        // Style 3: empty gives 31 and 51 characters give 32, while hyphens and spaces pass.
        val style3 = mapOf("" to 31, "M".repeat(51) to 32, "M-1 x" to 0)
        style3.forEach { (m, expected) -> assertEquals(m, expected, code(RegistrationStyle3Validator(creds(email, "Pixel", m)))) }
        // Style 7 accepts a decimal point and 60 digits, lengths and characters that style 1
        // refuses.
        val style7 = mapOf("" to 11, "12a" to 12, "12.0" to 0, "1".repeat(60) to 0)
        style7.forEach { (m, expected) -> assertEquals(m, expected, code(RegistrationStyle7Validator(creds(email, "Pixel", m)))) }
        // Style 4: a missing member gives 31, a 31-character member 32, a missing last name 41,
        // and a 51-character last name 43.
        val style4 = mapOf(creds(device = "P", last = "Doe") to 31, creds(device = "P", member = long31, last = "Doe") to 32,
            creds(device = "P", member = "42") to 41, creds(device = "P", member = "42", last = "D".repeat(51)) to 43)
        style4.forEach { (c, expected) -> assertEquals(expected, code(RegistrationStyle4Validator(c))) }
        // Style 2: five characters give 14 and 31 characters give 13, while six mixed letters and
        // digits pass.
        val style2 = mapOf("" to 11, "12345" to 14, "1".repeat(31) to 13, "ABC123" to 0)
        style2.forEach { (m, expected) -> assertEquals(m, expected, code(RegistrationStyle2Validator(RegistrationCreds(email, m)))) }
        // Style 8 only needs the code to be present: empty gives 51 and a single digit passes.
        val style8 = mapOf("" to 51, "1" to 0)
        style8.forEach { (m, expected) -> assertEquals(m, expected, code(RegistrationStyle8Validator(RegistrationCreds(email, m)))) }
        // Style 9 repeats style 2's 11 for empty and 14 for five digits, and passes six digits.
        val style9 = mapOf("" to 11, "12345" to 14, "123456" to 0)
        style9.forEach { (m, expected) -> assertEquals(m, expected, code(RegistrationStyle9Validator(creds(email, "Pixel", m)))) }
    }

    @Test
    fun registrationReplies() {
        // Success is matched without regard to case and allows text after OK.
        assertTrue(RegistrationResponse("ok").isSuccess)
        assertTrue(RegistrationResponse("OK: registered").isSuccess)
        // After ERROR, the number becomes the code and the text after the colon is kept as
        // xmlData.
        val full = RegistrationResponse("ERROR 34: <registered><phone label=\"a\">1</phone></registered>")
        assertEquals(listOf(false, 34), listOf(full.isSuccess, full.errorCode()))
        assertEquals("<registered><phone label=\"a\">1</phone></registered>", full.xmlData)
        // A code with no colon after it leaves xmlData null.
        val refusal = RegistrationResponse("ERROR 20")
        assertEquals(listOf(false, 20, null), listOf(refusal.isSuccess, refusal.errorCode(), refusal.xmlData))
        // A reply that is neither OK nor ERROR is a failure with code 0.
        val other = RegistrationResponse("MAINTENANCE")
        assertEquals(listOf(false, 0), listOf(other.isSuccess, other.errorCode()))
        // A colon right after ERROR, a bare ERROR, or an empty reply all make the constructor
        // throw.
        for (bad in listOf("ERROR: 34", "ERROR", "")) {
            assertTrue(bad, runCatching { RegistrationResponse(bad) }.isFailure)
        }
    }

    @Test
    fun licenceAndHwidReplies() {
        assertTrue(CheckLicenseServerResponse("OK").isValid)
        // Licence and HWID replies accept the code with or without a colon after ERROR.
        for (reply in listOf("ERROR 12", "ERROR: 12")) {
            val r = CheckLicenseServerResponse(reply)
            assertEquals(listOf(false, 12), listOf(r.isValid, r.errorCode))
            val u = UpdateHWIDServerResponse(reply)
            assertEquals(listOf(false, 12), listOf(u.isSuccess, u.errorCode))
        }
        assertTrue(UpdateHWIDServerResponse("OK").isSuccess)
        // An unknown licence reply throws, whereas an unrecognised HWID reply such as "ok 1" is
        // simply not a success.
        assertTrue(runCatching { CheckLicenseServerResponse("DENIED") }.isFailure)
        assertFalse(UpdateHWIDServerResponse("ok 1").isSuccess)
    }

    @Test
    fun configReplies() {
        // "ERROR 20" parses as not registered.
        assertFalse(GetConfigServerResponse("ERROR 20").isRegistered)
        // Pairs are split on ';'. A repeated key keeps its last value, so brand ends as g_generic.
        // "x=1=2" yields "1", and the JSON value containing no '=' is kept whole.
        val config = GetConfigServerResponse("member_id=123;email=a@b.cc;brand=ca_demo_fr;x=1=2;brand=g_generic;first_name={\"logout\":true}")
        assertTrue(config.isRegistered)
        // No pair supplies the activation code, so it comes back as the text "null".
        assertEquals(listOf("123", "a@b.cc", "g_generic", "null"), listOf(config.memberId, config.memberEmail, config.memberBrand, config.activationCode))
        assertEquals("1", config.configDataMap["x"])
        assertEquals("{\"logout\":true}", config.configDataMap["first_name"])
    }
}
