package com.example.ts2631_androidapp.comm

import java.util.Locale

object TS2631Protocol {

    // Headers del protocolo TS2631
    const val HEADER_1: Byte = 0x2A  // '*'
    const val HEADER_2: Byte = 0xAA.toByte()  // 0xAA

    // Comandos del protocolo
    const val CMD_TIME_READ: Int = 32  // 0x20

    const val CMD_INSTANT: Int = 34  // 0x22

    const val CMD_HISTORY: Int = 35  // 0x23

    const val CMD_CONFIG_READ: Int = 40  // 0x28

    /**
     * Construye un paquete con el formato:
     * * [0x2A] [0xAA] [2Byte Address UTR] [1Byte CMD] [7Byte ARGS] [1Byte Checksum Sumando]
     */
    fun createPacket(command: Int, args: String = "", remoteId: Int = 0): ByteArray {
        // Layout: headers at 0-1, address at 2-3, command at 4, args at 5-11, checksum at 12.
        val packet = ByteArray(13) // 12 bytes de data + 1 checksum byte
        packet[0] = HEADER_1
        packet[1] = HEADER_2
        
        // Dirección UTR de 2 bytes. Si es 0 usar 0xFFFF.
        if (remoteId == 0) {
            packet[2] = 0xFF.toByte()
            packet[3] = 0xFF.toByte()
        } else {
            // The address goes low byte first: 0x1234 is sent as 34 12.
            packet[2] = (remoteId and 0xFF).toByte()
            packet[3] = (remoteId shr 8 and 0xFF).toByte()
        }
        
        packet[4] = (command and 0xFF).toByte()

        // Args are slash-separated decimals. Missing or non-numeric entries become 0, entries past
        // the seventh are dropped, and each is cut to its low byte, so 300 is sent as 0x2C.
        val argsList = if (args.isEmpty()) emptyList() else args.split("/")
        // Rellenamos los siguientes 7 bytes con los argumentos
        for (i in 0 until 7) {
            val value = argsList.getOrNull(i)?.toIntOrNull() ?: 0
            packet[5 + i] = (value and 0xFF).toByte()
        }

        // The checksum covers bytes 0-11, headers included.
        val checksum = calculateChecksum(packet.copyOfRange(0, 12))
        packet[12] = checksum
        return packet
    }

    /**
     * Valida la respuesta contra cabeceras y checksum.
     */
    fun verifyResponse(response: ByteArray, expectedCommand: Int): Boolean {
        if (response.size < 13) return false
        
        var startIdx = -1
        // Scans for the header pair so leading bytes are skipped; only the first pair found is
        // checked.
        for (i in 0 until response.size - 1) {
            if (response[i] == HEADER_1 && response[i + 1] == HEADER_2) {
                startIdx = i
                break
            }
        }

        // The whole 13-byte frame must fit from the header onward.
        if (startIdx == -1 || startIdx + 13 > response.size) return false

        // Verifica que el comando sea el esperado si expectedCommand no es -1
        if (expectedCommand != -1) {
            val respCmd = (response[startIdx + 4].toInt() and 0xFF)
            if (respCmd != expectedCommand) return false
        }

        val calculatedChecksum = calculateChecksum(response.copyOfRange(startIdx, startIdx + 12))
        val receivedChecksum = response[startIdx + 12]

        return calculatedChecksum == receivedChecksum
    }

    /**
     * Checksum: suma todos los bytes del paquete mod 256.
     */
    fun calculateChecksum(data: ByteArray): Byte {
        var sum = 0
        for (b in data) {
            sum += (b.toInt() and 0xFF)
        }
        // Only the low byte is kept: 0xFF + 0x02 gives 0x01.
        return (sum and 0xFF).toByte()
    }

    /**
     * Lee un uint16 little-endian desde [data] en el índice [startIndex].
     */
    fun leUint16(data: ByteArray, startIndex: Int): Int {
        // An out-of-range index returns 0, the same as a real zero reading.
        if (startIndex + 1 >= data.size) return 0
        val low = data[startIndex].toInt() and 0xFF
        val high = data[startIndex + 1].toInt() and 0xFF
        return (high shl 8) + low
    }

    /**
     * Mapea el índice de palabra al canal 1-28.
     * wordIdx 0-13  → canales 1-14
     * wordIdx 14    → canal 22 (EA15)
     * wordIdx 15    → canal 23 (EA16)
     * wordIdx 26    → canal 27 (EA17)
     * wordIdx 27    → canal 28 (EA18)
     * wordIdx 28    → canal 15 (PLV)
     */
    fun mapWordIndexToChannel(wordIdx: Int): Int {
        // Indexes 16-25 and any outside 0-28 return -1.
        return when (wordIdx) {
            in 0..13 -> wordIdx + 1
            14 -> 22
            15 -> 23
            26 -> 27
            27 -> 28
            28 -> 15
            else -> -1
        }
    }

    /**
     * Convierte un ByteArray a String hexadecimal para logs.
     */
    fun toHexLog(data: ByteArray, limit: Int = 78): String {
        val actualLimit = minOf(data.size, limit)
        val hex = data.take(actualLimit).joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
        return if (data.size > actualLimit) "$hex …(${data.size}B)" else hex
    }

    /* ==========================================
     * COMANDOS UTR
     * ========================================== */

    /**
     * Construye el comando de lectura de hora.
     * Encapsula los datos en `createPacket`.
     */
    fun buildCmdTimeRead(remoteId: Int = 0): ByteArray {
        return createPacket(CMD_TIME_READ, "0", remoteId)
    }

    /**
     * Construye paquete para obtener el histórico.
     * Argumentos:
     * canalIndex: canal del que se solicita la información.
     * page: página solicitada.
     * fecha: días desde el 1-1-2001 (lowByte / highByte)
     */
    fun buildCmdHistory(utr: Int, canalIndex: Int, page: Int, daysSince2001: Int): ByteArray {
        // Days go low byte first; counts above 65535 lose their high bits.
        val dLow = daysSince2001 and 0xFF
        val dHigh = (daysSince2001 shr 8) and 0xFF
        
        val args = "$canalIndex/$page/0/$dLow/$dHigh/0/0"
        return createPacket(CMD_HISTORY, args, utr)
    }


    /**
     * Decodifica el valor real a partir del valor crudo.
     * Retorna null si raw es 0xFFFF.
     */
    fun calculateRawValue(
        raw: Int, typeId: Int, cero: Int, span: Int, rango: Double, rMin: Double, cteP: Float?
    ): Double? {
        // 0xFFFF means no reading.
        if (raw == 0xFFFF) return null
        // Sensor type 5 multiplies by cteP, or by 0.25 when absent: raw 40 gives 10.0.
        return if (typeId == 5) {
            raw * (cteP?.toDouble() ?: 0.25)
        } else {
            // Linear scaling: raw 600, cero 200, span 800, rango 100, rMin 0 gives 50.0. A zero
            // span returns raw unscaled instead of dividing by zero.
            if (span == 0) raw.toDouble()
            else ((raw.toDouble() - cero) * rango / span.toDouble()) + rMin
        }
    }

    fun calculateValue(
        raw: Int,
        typeId: Int,
        cero: Int,
        span: Int,
        rango: Double,
        rMin: Double,
        cteP: Float?,
        decimals: Int = 3
    ): String {
        val rawValue = calculateRawValue(raw, typeId, cero, span, rango, rMin, cteP)
        return if (rawValue != null) {
            "%.${decimals}f".format(Locale.US, rawValue)
        } else {
            "N/D"
        }
    }

}
