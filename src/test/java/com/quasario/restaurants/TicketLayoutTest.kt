/*
 * Checks the pure text side of MainActivity. This covers the exact ESC/POS bytes buildTicket
 * writes, characters per line for each paper width and size name, and how buildLines groups items
 * into buffered text. It also covers how normalizeText reduces input to printable uppercase ASCII.
 */
package com.quasario.restaurants

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import printer.PrintLine
import java.io.ByteArrayOutputStream

class TicketLayoutTest {
    /**
     * Strings go in as ASCII bytes and int arrays as single bytes, so expected tickets read as
     * text with commands between.
     */
    private fun bytes(vararg parts: Any): ByteArray {
        val out = ByteArrayOutputStream()
        for (part in parts) {
            when (part) {
                is String -> out.write(part.toByteArray(Charsets.US_ASCII))
                is IntArray -> part.forEach { out.write(it) }
            }
        }
        return out.toByteArray()
    }

    /**
     * ESC a sets alignment (0 left, 1 center, 2 right) and GS ! sets character size.
     */
    private fun style(align: Int, size: Int) = intArrayOf(0x1B, 0x61, align, 0x1D, 0x21, size)

    @Test
    fun ticketCarriesStylesNormalisedTextWrappingAndRuleLines() {
        val ticket = MainActivity.buildTicket(
            "58mm",
            listOf(
                mapOf("text" to "Café crème", "align" to "center", "size" to "large"),
                mapOf("text" to "un deux trois quatre cinq", "align" to "right", "size" to "L"),
                mapOf("text" to "A".repeat(20), "align" to "left", "size" to "large"),
                mapOf("text" to "==", "size" to "xl"),
                mapOf("text" to "   "),
                mapOf("text" to "-", "align" to "middle", "size" to "small")
            )
        )

        // Header ESC @ and ESC t 0 with default style. "L" means large, and large on 58mm wraps at
        // 16 columns: by words where it can, else hard. A text of only = or - becomes a rule
        // filling the width (12 for xl, 32 for normal). Blank text is an empty line, and an
        // unknown align or size falls back to left and normal. The end resets style and feeds four
        // lines.
        val expected = bytes(
            intArrayOf(0x1B, 0x40, 0x1B, 0x74, 0x00), style(0, 0),
            style(1, 0x01), "CAFE CREME\n",
            style(2, 0x01), "UN DEUX TROIS\nQUATRE CINQ\n",
            style(0, 0x01), "A".repeat(16) + "\nAAAA\n",
            style(0, 0x11), "=".repeat(12) + "\n",
            style(0, 0), "\n",
            style(0, 0), "-".repeat(32) + "\n",
            style(0, 0), intArrayOf(0x0A, 0x0A, 0x0A, 0x0A)
        )
        // The string comparison gives a readable diff first; the array check then holds every
        // byte.
        assertEquals(String(expected, Charsets.ISO_8859_1), String(ticket, Charsets.ISO_8859_1))
        assertArrayEquals(expected, ticket)
    }

    @Test
    fun charactersPerLineFollowPaperWidthAndSizeName() {
        // Width and size names ignore case and surrounding spaces. An unknown size counts as
        // normal, and an empty width gives 48 columns for normal.
        assertEquals(12, MainActivity.charsPerLine("58MM", " XL "))
        assertEquals(32, MainActivity.charsPerLine("58mm", "huge"))
        assertEquals(60, MainActivity.charsPerLine("80mm", "xs"))
        assertEquals(48, MainActivity.charsPerLine("", "normal"))
    }

    @Test
    fun bufferedLinesJoinItemsOfTheSameStyle() {
        // Neighbouring items with the same align and font size join into one PrintLine, each text
        // ending in a newline.
        val lines = MainActivity.buildLines(
            "58mm",
            listOf(
                mapOf("text" to "Entrée", "align" to "center", "size" to "large"),
                mapOf("text" to "plat", "align" to "center", "size" to "l"),
                mapOf("text" to "", "align" to "center", "size" to "large"),
                mapOf("text" to "total", "align" to "left"),
                mapOf("text" to "merci", "align" to "right", "size" to "normal"),
                mapOf("text" to "a bientot", "align" to "center", "size" to "xs")
            )
        )
        // Empty text adds a blank line, "l" equals large (31 on 58mm) and a missing size is normal
        // (28). Right maps to 0 and joins the left item, and xs is 14.
        assertEquals(
            listOf(
                PrintLine(1, 31f, "ENTREE\nPLAT\n\n"),
                PrintLine(0, 28f, "TOTAL\nMERCI\n"),
                PrintLine(1, 14f, "A BIENTOT\n")
            ),
            lines
        )
        // On 80mm small is 22.
        assertEquals(
            listOf(PrintLine(0, 22f, "NOTE\n")),
            MainActivity.buildLines("80mm", listOf(mapOf("text" to "note", "size" to "small")))
        )
        assertEquals(emptyList<PrintLine>(), MainActivity.buildLines("58mm", emptyList()))
    }

    @Test
    fun normalisedTextIsPrintableUppercaseAscii() {
        // BOM and zero-width characters go, a no-break space becomes a space and the en dash a
        // hyphen. Accents are dropped, € becomes EUR, and the ends are trimmed.
        assertEquals(
            "CREME BRULEE - 12,50 EUR",
            MainActivity.normalizeText("\uFEFF  Crème brûlée \u2013 12,50\u00A0€\u200B  ")
        )
        // Curly quotes become straight ones and ";" and "#" become spaces. CRLF becomes a newline,
        // and the trailing tab is trimmed.
        assertEquals("\"L'ETE\"    1\nB", MainActivity.normalizeText("\u201CL\u2019été\u201D ; #1\r\nb\t"))
        // A control character is dropped, leaving an empty string.
        assertEquals("", MainActivity.normalizeText("\u0007"))
    }
}
