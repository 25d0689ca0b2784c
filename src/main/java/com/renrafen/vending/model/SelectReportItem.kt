package com.renrafen.vending.model

/**
 * A row of the report menu; type tells which report the row opens.
 */
data class SelectReportItem(val icon: Int?, val title: Int, val subtitle: Int, val type: Int)
