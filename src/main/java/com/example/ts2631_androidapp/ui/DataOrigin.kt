/*
 * Two origins a record can come from; bound rows colour their value with alert_green only for
 * LOCAL.
 */
package com.example.ts2631_androidapp.ui

enum class DataOrigin {
    LOCAL, UTR
}
