package com.renrafen.vending.ui.missing_data_request.email.fill_fields

import com.renrafen.vending.ui.base.BaseFragment

/**
 * Base of the e-mail step: the alerts, loading and ends of session its view model posts are
 * handled as in every other screen built on BaseFragment.
 */
abstract class ConnectionFragment : BaseFragment()
