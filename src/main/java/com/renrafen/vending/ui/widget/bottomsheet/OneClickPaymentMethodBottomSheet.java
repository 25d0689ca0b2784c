/*
 * Builds a payment-method sheet once: a list of the given methods, a swipe handler on that list,
 * and fixed buttons whose visibility comes from the current wallet in the default Realm. Each row
 * tap, swipe or button first dismisses the dialog and then calls one listener method with the
 * chosen item, so the sheet is already closing when the listener runs. The wallet is read only
 * while the constructor runs, so later changes to it do not alter a sheet already built.
 */
package com.renrafen.vending.ui.widget.bottomsheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.renrafen.vending.R;
import com.renrafen.vending.databinding.BottomsheetOneClickPaymentMethodBinding;
import com.renrafen.vending.model.dto.PaymentMethod;
import com.renrafen.vending.model.type.ServiceListType;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.persistence.entity.WalletServicePriorityItemRealmEntity;

import java.util.Collections;
import java.util.List;

import io.realm.Realm;

/**
 * Lets the user pay an online recharge with a saved method (tap it, or swipe it away to delete
 * it), add a new one, or pick Satispay or Edenred when the current wallet offers them (Satispay
 * only on XPay wallets). Every choice closes the sheet and goes to the listener.
 */
public class OneClickPaymentMethodBottomSheet {

    private final BottomSheetDialog dialog;

    public OneClickPaymentMethodBottomSheet(Context context, List<? extends PaymentMethod> paymentMethods, PaymentMethodOneClickListener listener) {
        // A null list becomes an empty one, so the sheet shows no rows instead of failing in
        // getItemCount.
        List<? extends PaymentMethod> methods = paymentMethods != null ? paymentMethods : Collections.emptyList();
        BottomsheetOneClickPaymentMethodBinding binding = BottomsheetOneClickPaymentMethodBinding.inflate(LayoutInflater.from(context));
        dialog = new BottomSheetDialog(context);
        dialog.setContentView(binding.getRoot());

        binding.paymentsRecycler.setLayoutManager(new LinearLayoutManager(context));
        // The adapter reads from methods, captured once; a swipe does not remove a row here, the
        // sheet just closes and deleting the method is left to the listener.
        binding.paymentsRecycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sheet, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                PaymentMethod method = methods.get(position);
                ((TextView) holder.itemView.findViewById(R.id.sheetItemTxt)).setText(method.getName());
                holder.itemView.setOnClickListener(v -> {
                    dialog.dismiss();
                    listener.onItemClick(method);
                });
            }

            @Override
            public int getItemCount() {
                return methods.size();
            }
        });
        // Drag directions are 0 and onMove returns false, so rows cannot be reordered; a swipe in
        // either direction counts as delete.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                dialog.dismiss();
                // The method is looked up by the holder's adapter position in the same list the
                // adapter binds from.
                listener.onItemSwipeToDelete(methods.get(viewHolder.getBindingAdapterPosition()));
            }
        }).attachToRecyclerView(binding.paymentsRecycler);

        boolean satispay = false;
        boolean edenred = false;
        // The Realm is closed when the block ends; only two booleans leave it, so no Realm-managed
        // object is used afterwards.
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
            if (wallet != null && wallet.getWalletServicePriorityItems() != null) {
                for (WalletServicePriorityItemRealmEntity service : wallet.getWalletServicePriorityItems()) {
                    // Satispay needs both a SATISPAY service item and an online recharge service
                    // equal to "XPAY"; Edenred needs only an EDENRED item. For example, items
                    // EDENRED and SATISPAY on a wallet with another recharge service show Edenred
                    // alone. The |= keeps a flag true once any item sets it.
                    satispay |= ServiceListType.SATISPAY.name().equals(service.getServiceType()) && "XPAY".equals(wallet.getWalletOnlineRechargeService());
                    edenred |= ServiceListType.EDENRED.name().equals(service.getServiceType());
                }
            }
        }
        // With no current wallet or no service items both flags stay false, and both buttons are
        // hidden.
        binding.satispay.setVisibility(satispay ? View.VISIBLE : View.GONE);
        binding.edenred.setVisibility(edenred ? View.VISIBLE : View.GONE);
        binding.gpayButton.setVisibility(View.GONE);

        binding.fabAddNew.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onAddNewMethod();
        });
        binding.satispay.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onSatispayClicked();
        });
        binding.edenred.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onEdenredClicked();
        });
        binding.gpayButton.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onGpayClicked();
        });
    }

    public void show() {
        dialog.show();
    }

    public interface PaymentMethodOneClickListener {

        void onGpayClicked();

        void onSatispayClicked();

        void onEdenredClicked();

        void onItemClick(PaymentMethod paymentMethod);

        void onAddNewMethod();

        void onItemSwipeToDelete(PaymentMethod paymentMethod);
    }
}
