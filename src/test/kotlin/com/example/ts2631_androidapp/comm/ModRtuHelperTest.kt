/*
 * Checks ModRtuHelper's three lookup tables at sample keys: channel number to label, parameter id
 * to name, and unit id to name. Each table also has keys outside its range, which must give the
 * fallback text. Every assertion passes its key as the message, so a failure names the entry.
 */
package com.example.ts2631_androidapp.comm

import org.junit.Assert.assertEquals
import org.junit.Test

class ModRtuHelperTest {

    @Test
    fun channelLabels() {
        // 0 and 29 lie on either side of the labelled channels and must both give "N/D"; 22 to 28
        // check the labels after the ED run.
        mapOf(
            3 to "EA03", 9 to "EA09", 10 to "EA10", 14 to "EA14", 15 to "PLV", 16 to "ED1",
            21 to "ED8", 22 to "EA15", 23 to "EA16", 24 to "SD1", 26 to "SD3", 27 to "EA17",
            28 to "EA18", 0 to "N/D", 29 to "N/D"
        ).forEach { (c, label) -> assertEquals("canal $c", label, ModRtuHelper.buscarTipoCanal(c)) }
    }

    @Test
    fun parameterNames() {
        mapOf(
            1 to "Precipitación", 8 to "pH", 21 to "Humedad de suelo",
            22 to "Parámetro 22", 0 to " - ", -3 to " - "
        ).forEach { (id, name) -> assertEquals("id $id", name, ModRtuHelper.buscarNombreParametro(id)) }
    }

    @Test
    fun unitNames() {
        mapOf(1 to "si/no", 8 to "ºC", 17 to "mS/cm", 0 to "", 18 to "")
            .forEach { (id, unit) -> assertEquals("id $id", unit, ModRtuHelper.buscarNombreUnidad(id)) }
    }
}
