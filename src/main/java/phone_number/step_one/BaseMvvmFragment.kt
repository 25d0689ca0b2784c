package phone_number.step_one

import com.renrafen.vending.ui.base.BaseFragment

/**
 * Base of the phone number step: the alerts, loading and ends of session its view model posts are
 * handled as in every other screen built on BaseFragment.
 */
abstract class BaseMvvmFragment : BaseFragment()
