/*
 * Stateless lookups turning numeric codes into display text: channel numbers into channel codes,
 * parameter ids into names, and unit ids into unit symbols. Each is one when-expression with its
 * own fallback, so any Int returns a string instead of throwing.
 */
package com.example.ts2631_androidapp.comm

object ModRtuHelper {

    /**
     * Channels 1–9 get a zero-padded code (5 → "EA05"), 10–14 an unpadded one (12 → "EA12"), 15–28
     * fixed codes, and anything else "N/D".
     */
    fun buscarTipoCanal(canal: Int): String {
        return when (canal) {
            in 1..9 -> "EA0$canal"
            in 10..14 -> "EA$canal"
            15 -> "PLV"
            // Channels 22, 23, 27 and 28 hold EA15–EA18, the channels
            // TS2631Protocol.mapWordIndexToChannel assigns to word indices 14, 15, 26 and 27.
            16 -> "ED1"
            17 -> "ED2"
            18 -> "ED5"
            19 -> "ED6"
            20 -> "ED7"
            21 -> "ED8"
            22 -> "EA15"
            23 -> "EA16"
            24 -> "SD1"
            25 -> "SD2"
            26 -> "SD3"
            27 -> "EA17"
            28 -> "EA18"
            else -> "N/D"
        }
    }

    /**
     * Unknown positive ids become "Parámetro N" (25 → "Parámetro 25"); zero or negative ids give "
     * - ".
     */
    fun buscarNombreParametro(parametroId: Int): String {
        return when (parametroId) {
            1 -> "Precipitación"
            2 -> "Temperatura del aire"
            3 -> "Humedad ambiente"
            4 -> "Altura hidrométrica"
            5 -> "Caudal de bombeo"
            6 -> "Estado de compuertas"
            7 -> "Oxígeno disuelto"
            8 -> "pH"
            9 -> "Temperatura del agua"
            10 -> "Turbidez"
            11 -> "Conductividad"
            12 -> "Presión atmosférica"
            13 -> "Velocidad del viento"
            14 -> "Dirección del viento"
            15 -> "Radiación solar"
            16 -> "Seguridad"
            17 -> "Carga de batería"
            18 -> "Carga de panel solar"
            19 -> "Prueba_sensores"
            20 -> "Baliza"
            21 -> "Humedad de suelo"
            else -> if (parametroId > 0) "Parámetro $parametroId" else " - "
        }
    }

    /**
     * Ids outside 1–17 give an empty string.
     */
    fun buscarNombreUnidad(unidadId: Int): String {
        return when (unidadId) {
            1 -> "si/no"
            2 -> "m"
            3 -> "mm"
            4 -> "A"
            5 -> "V"
            6 -> "m/s"
            7 -> "grados"
            8 -> "ºC"
            9 -> "%"
            10 -> "w/m2"
            11 -> "hPa"
            12 -> "mV"
            13 -> "pH"
            14 -> "uS/cm"
            15 -> "NTU"
            16 -> "km/H"
            17 -> "mS/cm"
            else -> ""
        }
    }

    fun getDescripcionByTipo(typeId: Int): String {
        return buscarNombreParametro(typeId)
    }
}
