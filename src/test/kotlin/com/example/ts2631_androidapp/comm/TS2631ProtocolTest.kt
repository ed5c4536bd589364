/*
 * Checks TS2631Protocol's pure helpers directly, without an Android runtime: frame building,
 * response validation, little-endian reads, the word-to-channel map, and value scaling and
 * formatting. Expected frames are built with bytes() and compared byte for byte, so any change to
 * the layout or checksum breaks these tests first.
 */
package com.example.ts2631_androidapp.comm

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class TS2631ProtocolTest {

    /**
     * Keeps only the low byte of each Int, so 0xFF and 255 both become the signed Byte -1,
     * matching what the frame holds.
     */
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun packetLayoutAndChecksum() {
        // Address low byte first, args cut to their low byte, bad/missing args 0, sum of 0-11 in 12.
        val p = TS2631Protocol.createPacket(35, "1/300/x", 0x1234)
        // Header 0x2A 0xAA, id 0x1234 as 0x34 0x12, command 35, then the args: 1, 300 = 0x12C cut
        // to 0x2C, "x" as 0, and three absent args as 0.
        val body = bytes(0x2A, 0xAA, 0x34, 0x12, 35, 1, 0x2C, 0, 0, 0, 0, 0)
        // The checksum is the sum of the unsigned body bytes, kept to its low byte; it becomes the
        // 13th byte of the frame.
        val sum = body.sumOf { it.toInt() and 0xFF } and 0xFF
        assertArrayEquals(body + sum.toByte(), p)
        // Id 0 is sent as the broadcast address 0xFFFF.
        val t = TS2631Protocol.buildCmdTimeRead()
        // Bytes 2 to 4 are the address, low byte first, and then command 32.
        assertArrayEquals(bytes(0xFF, 0xFF, 32), t.copyOfRange(2, 5))
        // History: channel, page, then the day number low/high in args 3-4.
        val h = TS2631Protocol.buildCmdHistory(7, 2, 1, 0x0203)
        // The first argument, 7, is the address 7,0; then come command 35, channel 2, page 1, a
        // zero, day 0x0203 as 3,2, and zero padding.
        assertArrayEquals(bytes(7, 0, 35, 2, 1, 0, 3, 2, 0, 0), h.copyOfRange(2, 12))
        // 0xFF + 0x02 = 0x101; only the low byte 0x01 is kept, so the sum wraps instead of
        // overflowing.
        assertEquals(0x01.toByte(), TS2631Protocol.calculateChecksum(bytes(0xFF, 0x02)))
    }

    @Test
    fun verifyResponseSkipsLeadingBytesAndChecksCommandAndSum() {
        val frame = TS2631Protocol.createPacket(34, "0/1", 5)
        // 0x2A is followed by 0x13 here, not 0xAA, so the header search must skip this false
        // start; the trailing 0x55 must be ignored.
        val withNoise = bytes(0x00, 0x2A, 0x13) + frame + bytes(0x55)
        assertTrue(TS2631Protocol.verifyResponse(withNoise, 34))
        // -1 accepts a frame whose command is 34, so it turns the command check off.
        assertTrue(TS2631Protocol.verifyResponse(frame, -1))
        assertFalse(TS2631Protocol.verifyResponse(withNoise, 35))
        // Only the checksum byte at index 12 is changed, so the failure can come only from the sum
        // check.
        val bad = frame.copyOf().also { it[12] = (it[12] + 1).toByte() }
        assertFalse(TS2631Protocol.verifyResponse(bad, 34))
        // The header found too late for a whole frame.
        assertFalse(TS2631Protocol.verifyResponse(bytes(0, 0) + frame.copyOf(12), 34))
    }

    @Test
    fun leUint16AndWordToChannelMap() {
        // Little-endian pairs: 0x34,0x12 reads as 0x1234, and 0xFF,0xFF must read as unsigned
        // 65535, not -1.
        val d = bytes(0x34, 0x12, 0xFF, 0xFF)
        assertEquals(0x1234, TS2631Protocol.leUint16(d, 0))
        assertEquals(0xFFFF, TS2631Protocol.leUint16(d, 2))
        // Offset 3 has only one byte left; the expected result is 0, not an exception.
        assertEquals(0, TS2631Protocol.leUint16(d, 3))
        // Spot values. Word 0 gives 1 and word 13 gives 14; words 14 and 15 give 22 and 23; 16 and
        // 25 are unmapped; 26 to 28 give 27, 28 and 15; 29 and negative words give -1.
        val expected = mapOf(
            0 to 1, 13 to 14, 14 to 22, 15 to 23, 16 to -1, 25 to -1,
            26 to 27, 27 to 28, 28 to 15, 29 to -1, -1 to -1
        )
        expected.forEach { (w, ch) -> assertEquals("word $w", ch, TS2631Protocol.mapWordIndexToChannel(w)) }
    }

    @Test
    fun valueScaling() {
        val p = TS2631Protocol
        // Type 5: raw x cteP, 0.25 when absent.
        assertEquals(10.0, p.calculateRawValue(40, 5, 200, 800, 100.0, 0.0, null)!!, 1e-9)
        // The same raw 40 with cteP 0.5 gives 20. Cero, span and rango are passed unchanged from
        // the 10.0 case, so only cteP changes the result for type 5.
        assertEquals(20.0, p.calculateRawValue(40, 5, 200, 800, 100.0, 0.0, 0.5f)!!, 1e-9)
        // Linear: (raw - cero) * rango / span + rMin.
        assertEquals(50.0, p.calculateRawValue(600, 1, 200, 800, 100.0, 0.0, null)!!, 1e-9)
        // (600 - 200) * 100 / 800 = 50, and the rMin of -10 shifts it to 40.
        assertEquals(40.0, p.calculateRawValue(600, 1, 200, 800, 100.0, -10.0, null)!!, 1e-9)
        // A span of 0 returns the raw 600 unscaled, so there is no division by zero.
        assertEquals(600.0, p.calculateRawValue(600, 1, 200, 0, 100.0, 0.0, null)!!, 1e-9)
        // 0xFFFF is the no-reading value and scales to null.
        assertNull(p.calculateRawValue(0xFFFF, 5, 200, 800, 100.0, 0.0, null))
        // Germany's locale uses a comma as the decimal separator, so "50.000" shows that
        // formatting always uses a dot and three decimals by default. The finally block restores
        // the default locale for later tests.
        val old = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals("50.000", p.calculateValue(600, 1, 200, 800, 100.0, 0.0, null))
            // Type 5 ignores the zero span and rango: 40 * 0.25 = 10, shown with the one decimal
            // asked for.
            assertEquals("10.0", p.calculateValue(40, 5, 0, 0, 0.0, 0.0, null, decimals = 1))
            assertEquals("N/D", p.calculateValue(0xFFFF, 1, 200, 800, 100.0, 0.0, null))
        } finally {
            Locale.setDefault(old)
        }
    }
}
