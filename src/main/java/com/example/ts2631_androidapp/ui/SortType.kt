/*
 * Sort orders by date, time or value, each ascending or descending.
 */
package com.example.ts2631_androidapp.ui

enum class SortType {
    DATE_ASC, DATE_DESC,
    TIME_ASC, TIME_DESC,
    VAL_ASC, VAL_DESC
}
