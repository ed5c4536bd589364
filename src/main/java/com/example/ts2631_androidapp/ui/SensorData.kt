/*
 * Holds one sensor channel's display state: formatted value text, unit, optional alert thresholds
 * and the change since the previous numeric reading, with mutable fields updated in place.
 */
package com.example.ts2631_androidapp.ui

/**
 * The default value " - " does not parse as a number, so it never raises a threshold alert.
 */
data class SensorData(
    val canal: String,
    var descripcion: String = "",
    var value: String = " - ",
    var unidad: String = "",
    var flags: Int = 0,
    var isConfigured: Boolean = false,
    var cero: Int = 0,
    var span: Int? = null,
    var rMin: Int? = null,
    var cteP: Float? = null,
    var typeId: Int = 0,
    var decimals: Int = 3,
    var parametroId: Int = 0,
    var rango: Double = 0.0,
    var transf: Double = 1.0,
    // Umbrales configurables
    var minThreshold: Double? = null,
    var maxThreshold: Double? = null,
    // Almacena el valor numérico real para comparar con el siguiente (deltas)
    var lastNumericValue: Double? = null,
    var delta: Double? = null
)
