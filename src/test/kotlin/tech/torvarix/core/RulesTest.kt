/*
 * Plain unit tests of the rule helpers: Money's fixed-point arithmetic in ten-thousandths,
 * InvoiceNumber generation and validation, EmailAddress checks, and OrgScope's matching of PINs.
 */
package tech.torvarix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun moneyKeepsFourDecimalsWithoutRounding() {
        // parse trims spaces, accepts a missing integer part and drops digits past the fourth
        // place, so "1.23456" gives 12345, not 12346.
        assertEquals(listOf(200011L, -15000L, 5000L, 12345L), listOf("20.0011", " -1.5 ", ".5", "1.23456").map(Money::parse))
        assertEquals(listOf("0.0005", "-1.5000", "12.0000"), listOf(5L, -15000L, 120000L).map(Money::format))
        // display shows two places, cut rather than rounded: "3.999" shows as 3.99.
        assertEquals(listOf("1.50", "12.00", "3.99"), listOf("1.5", "12", "3.999").map(Money::display))
        assertEquals("691.0000", Money.multiply("2", "345.5"))
        assertEquals("0.9990", Money.multiply("0.333", "3"))
        assertEquals("-0.2500", Money.sum(listOf("1.25", "-1.5")))
        listOf("", "1,000", "abc", "1.2.3").forEach { bad -> assertThrows(IllegalArgumentException::class.java) { Money.parse(bad) } }
    }

    @Test
    fun invoiceNumbersStayInTheirCharset() {
        val tin = InvoiceNumber.next("till-AB12")
        assertTrue(tin, tin.matches(Regex("till-AB12-\\d{6}-\\d{6}-[A-HJ-NP-Z2-9]{6}")))
        assertTrue(InvoiceNumber.isValid(tin))
        // Characters outside the allowed set are dropped from the prefix, and an empty prefix
        // leaves a leading dash.
        assertTrue(InvoiceNumber.next("till/AB 12:x").startsWith("tillAB12x-"))
        assertTrue(InvoiceNumber.next("").startsWith("-"))
        assertTrue(InvoiceNumber.isValid("A.b_c,1-2"))
        // A valid number has 1 to 50 characters from letters, digits and . _ , -.
        listOf("", "a b", "x/y", "x".repeat(51)).forEach { assertFalse(it, InvoiceNumber.isValid(it)) }
    }

    @Test
    fun emailAddressesAreCheckedTrimmed() {
        assertTrue(EmailAddress.isValid("  name@company.co.ke "))
        listOf("name@company", "name@company.c", "a b@c.de", "@c.de").forEach { assertFalse(it, EmailAddress.isValid(it)) }
    }

    @Test
    fun orgScopeMatchesPinsIgnoringCase() {
        val mine = Org(1, "Mama Mboga Traders", "P051234567A")
        val client = Org(2, "Kilimani Bakery", "P052345678B")
        val scope = OrgScope(listOf(mine, client), mine)
        // byPin ignores case. A blank or null PIN matches nothing.
        assertEquals(client, scope.byPin("p052345678b"))
        assertNull(scope.byPin(" "))
        assertNull(scope.byPin(null))
        assertTrue(scope.mine("p051234567a"))
        assertFalse(scope.mine(client.pin))
        assertFalse(OrgScope.EMPTY.mine("P051234567A"))
    }
}
