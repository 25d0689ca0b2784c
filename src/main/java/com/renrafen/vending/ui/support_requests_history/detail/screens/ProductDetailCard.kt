package com.renrafen.vending.ui.support_requests_history.detail.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renrafen.vending.R

/** One product the request is about, numbered from 1. */
@Composable
fun ProductDetailCard(soldProduct: String, index: Int) =
    DetailCard(title = stringResource(R.string.ticket_product, index + 1), details = soldProduct, status = null)
