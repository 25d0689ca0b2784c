/*
 * Pins down FormatUtil's parsing and validation with worked inputs. It covers the machine type
 * from a BLE name, the kind, brand and address from scanned codes, and the fields of a PagoPA
 * notice. It also checks the age from a birth date and the sign-up field checks.
 */
package com.renrafen.vending.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Calendar

class FormatUtilTest {

    @Test
    fun machineTypeIsReadFromTheBleNameEvenWhenTheMachineIsOnline() {
        // The type is the digit after the three-letter prefix, or after the star when there is
        // one; the part before the star is the wallet prefix.
        assertEquals(3, FormatUtil.getTypeVM("ABC3123456"))
        assertEquals(8, FormatUtil.getTypeVM("ABC*8123456"))
        assertEquals("ABC", FormatUtil.getWalletPrefix("ABC*8123456"))
        // A letter where the digit should be, or a name with nothing after the prefix, gives null.
        assertNull(FormatUtil.getTypeVM("ABCX123456"))
        assertNull(FormatUtil.getTypeVM("ABC"))
    }

    @Test
    fun scannedCodesGiveTheirKindBrandAndMachineAddress() {
        // The code is dash-separated: CN is the kind, AB the brand, and the cleaned address
        // 001122334455 the last field.
        val connectionCode = "CN-AB-" + FormatUtil.cleanMacAddress("00:11:22:33:44:55")
        assertEquals("CN", FormatUtil.getPrefixFromBarcode(connectionCode))
        assertEquals("AB", FormatUtil.getBrandFromServicesBarcode(connectionCode))
        assertEquals("001122334455", FormatUtil.getBleAddressFromQr(connectionCode))

        // Service codes use bars instead of dashes, and the same calls read OT and BRAND1 from
        // them.
        val serviceCode = "OT|BRAND1|{\"d\":\"x-y\"}"
        assertEquals("OT", FormatUtil.getPrefixFromBarcode(serviceCode))
        assertEquals("BRAND1", FormatUtil.getBrandFromServicesBarcode(serviceCode))
        assertNull(FormatUtil.getBleAddressFromQr("MK"))
        assertEquals("", FormatUtil.getBrandFromServicesBarcode("MK"))

        val pagoPaNotice = "PAGOPA|002|123456789012345678|12345678901|1500"
        assertEquals("PAGOPA", FormatUtil.getPagoPaPrefixFromBarcode(pagoPaNotice))
        assertEquals("PAGOPA", FormatUtil.getBrandFromServicesBarcode(pagoPaNotice))
        assertEquals("12345678901", FormatUtil.getPagoPaParametersFromBarcode(pagoPaNotice)[3])
    }

    @Test
    fun ageCountsOnlyBirthdaysAlreadyReachedThisYear() {
        val sixteenYearsAgo = Calendar.getInstance().apply { add(Calendar.YEAR, -16) }
        // Sets a date one day later than exactly 16 years back, so that birthday is still to come
        // this year.
        val tomorrowSixteenYearsAgo = (sixteenYearsAgo.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }

        // Calendar.MONTH is zero-based and is passed as it is, so getAge takes the month in that
        // form.
        assertEquals(16, sixteenYearsAgo.run { FormatUtil.getAge(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH)) })
        assertEquals(15, tomorrowSixteenYearsAgo.run { FormatUtil.getAge(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH)) })
    }

    @Test
    fun signUpFieldsAreValidated() {
        assertEquals(true, FormatUtil.validateVerificationCode("012345"))
        assertEquals(false, FormatUtil.validateVerificationCode("01234a"))
        assertEquals(true, FormatUtil.isUserNameValid("D'Angelo"))
        assertEquals(false, FormatUtil.isUserNameValid("R2D2"))
        assertEquals(true, FormatUtil.isJSONValid("{\"error\":\"x\"}"))
        assertEquals(false, FormatUtil.isJSONValid("USER_NOT_FOUND"))
        // Only the last three of the ten digits stay visible.
        assertEquals("*******567", FormatUtil.hidePhoneNumberNoPrefix("3331234567"))
    }
}
