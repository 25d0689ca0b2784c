package com.renrafen.vending.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.renrafen.vending.R
import com.renrafen.vending.manager.eventbus.BusManager
import com.renrafen.vending.model.dto.TransactionModel
import com.renrafen.vending.repository.TransactionHistoryRepository
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.transaction_history.NewTransactionHistoryActivity
import com.renrafen.vending.ui.transaction_history.adapter.TransactionAdapter
import com.renrafen.vending.ui.transaction_history.models.BaseTransactionHistoryModel
import com.renrafen.vending.ui.transaction_history.models.TransactionHeaderModel
import com.renrafen.vending.ui.utils.bindPlainScreen
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.ui.widget.recyclerview.RecyclerViewEmptySupport
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.models.ResultWrapper
import kotlinx.coroutines.launch

/**
 * The user's transactions on the current wallet as the server holds them (purchases, recharges,
 * credit received and sent), under a header per day (TransactionAdapter); a tap opens the
 * transaction's detail in NewTransactionHistoryActivity, as the main page's request 136. With
 * none, the list's empty text shows. Back posts TransHistActionMenuYetClosed, on which the main
 * page returns to its home tab.
 */
class TransactionsHistoryFragment : Fragment(R.layout.fragment_transactions_history) {

    /** Posted when back is pressed here with no action menu open. */
    class TransHistActionMenuYetClosed

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.bindPlainScreen(R.string.screen_transactions_history)
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            BusManager.getInstance().post(TransHistActionMenuYetClosed())
        }
        val adapter = TransactionAdapter { item ->
            if (item is TransactionModel) requireActivity().startActivityForResult(
                NewTransactionHistoryActivity.getIntent(requireContext(), item), MainPageActivity.START_TRANSACTION_HISTORY
            )
        }
        val list = ViewCompat.requireViewById<RecyclerViewEmptySupport>(view, R.id.transactionsHistoryList)
        list.adapter = adapter
        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = TransactionHistoryRepository(RequestHelper(requireContext().applicationContext)).getTransactionHistory()) {
                is ResultWrapper.Success -> {
                    adapter.submitList(withDayHeaders(result.response.transactions.orEmpty()))
                    list.setEmptyView(ViewCompat.requireViewById(view, R.id.list_empty))
                }
                else -> AlertDialogManager.showGenericErrorAlert(requireActivity())
            }
        }
    }

    private fun withDayHeaders(list: List<TransactionModel>): List<BaseTransactionHistoryModel> =
        list.groupBy { FormatUtil.convertDateToFriendlyFormat(it.time?.toString(), requireContext()) }
            .flatMap { (day, transactions) -> listOf(TransactionHeaderModel(day)) + transactions }
}
