/*
 * Checks the (low, high) pair HistoryUtils.getDefaultScaleRules returns for each sensor name,
 * including names that several rules could match.
 */
package com.example.ts2631_androidapp.util

import org.junit.Assert.assertEquals
import org.junit.Test

class HistoryUtilsTest {

    @Test
    fun defaultScaleRulesFirstMatchWins() {
        // Each name is passed as the failure message, so a failing case reports which label got
        // the wrong pair.
        mapOf(
            "Temperatura batería" to (5f to 15f),      // bat before temp
            "Carga de panel solar" to (5f to 15f),     // matched after spaces become _
            "Temperatura y humedad" to (-10f to 50f),  // temp before hum
            "Velocidad del viento" to (-5f to 120f),
            "Dirección del viento" to (0f to 360f),
            "Pluviómetro" to (0f to 500f),
            "Lluvia" to (0f to 500f),
            "Presión atmosférica" to (900f to 1100f),  // accents folded
            "Caudal de bombeo" to (0f to 100f)
        ).forEach { (name, range) -> assertEquals(name, range, HistoryUtils.getDefaultScaleRules(name)) }
    }
}
