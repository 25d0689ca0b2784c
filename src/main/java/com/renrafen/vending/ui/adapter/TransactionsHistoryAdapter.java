/*
 * Binds a list of wallet transaction records to rows of a RecyclerView, using one inflated row
 * layout per record. onBindViewHolder fills the timestamp and amount for every row, then picks one
 * styling method by the record's transaction type. Each styling method sets the icon colour, the
 * amount colour, the row background and four text lines. Because the RecyclerView reuses holders,
 * the styling methods rewrite the views that other branches change, including the third line's
 * paint flags, text appearance and click listener. Purchases, reversals and charges share
 * getRegNumForTrans to build the fourth line from the machine type and serial number, while
 * several other types show the current wallet name read from UserWalletDAO.
 */
package com.renrafen.vending.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.model.singlerow.SingleRowTransactionsHistory;
import com.renrafen.vending.model.type.TypePayment;
import com.renrafen.vending.model.type.TypeTransaction;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.util.FormatUtil;

import com.renrafen.vending.R;

import java.math.BigDecimal;
import java.util.List;

public class TransactionsHistoryAdapter extends RecyclerView.Adapter<TransactionsHistoryAdapter.ViewHolder>{

    /**
     * Reused holder for the theme lookup in the constructor; only its resourceId is read
     * afterwards.
     */
    private final TypedValue mTypedValue = new TypedValue();
    /**
     * Drawable resource id of the theme's selectable background. It is resolved once in the
     * constructor and applied to every row inflated in onCreateViewHolder.
     */
    private int mBackground;
    /**
     * The caller's list, held by reference rather than copied, so adapter positions are the
     * caller's list positions. Changes to that list appear on screen only after the RecyclerView
     * is notified.
     */
    private List<SingleRowTransactionsHistory> mValues;
    /**
     * Source of colours, strings and text appearances for every styling method, and passed to
     * FormatUtil for the machine type label.
     */
    private Context mContext;


    public TransactionsHistoryAdapter(Context context, List<SingleRowTransactionsHistory> items) {
        BusManager.getInstance().register(this);
        // the selectable background attribute is resolved from the payment library's resources
        context.getTheme().resolveAttribute(it.evroza.xpay.R.attr.selectableItemBackground, mTypedValue, true);
        // With resolveRefs set to true, the lookup follows attribute references, so resourceId
        // holds the final drawable id rather than another attribute.
        mBackground = mTypedValue.resourceId;
        mValues = items;
        mContext = context;
    }


    /**
     * Returns the record bound at a RecyclerView position. Like List.get, it throws
     * IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1.
     */
    public SingleRowTransactionsHistory getValueAt(int position) {
        return mValues.get(position);
    }

    @Override
    public TransactionsHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot set to false because the RecyclerView attaches the row
        // itself. The parent is still passed so the layout params of the row's root are applied.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_transaction_history, parent, false);
        // Gives each new row the theme's touch feedback background. Holders are reused, so this
        // runs once per created view, not once per bind.
        view.setBackgroundResource(mBackground);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final TransactionsHistoryAdapter.ViewHolder holder, final int position) {


        // The timestamp and amount are set first, for every record, so they are current even when
        // no type branch below matches.
        holder.mTimeStampRow.setText(mValues.get(position).getDateFormatted());
        holder.mCreditSentRow.setText(mValues.get(position).getDeltaCredit());

        // Read once here and handed to the purchase, reversal and charge branches, which pass it
        // on to getRegNumForTrans for the fourth text line.
        String transactionBleName = mValues.get(position).getTransactionBleName();

        // CHARGE
        if (getValueAt(position).getType().equals(TypeTransaction.CHARGE)) {
            // The chain is tested in order and stops at the first match. A type that matches no
            // branch leaves the icon, colours and four text lines as the reused holder last showed
            // them.
            showChargeType(holder, position, transactionBleName);
        }
        // PURCHASE
        else if (mValues.get(position).getType().equals(TypeTransaction.PURCHASE) ){
            showPurchaseType(holder, position, transactionBleName);
        }

        // CREDIT_REVERSAL
        else if (mValues.get(position).getType().equals(TypeTransaction.CREDIT_REVERSAL) ){
            showCreditReversalType(holder, position, transactionBleName);
        }

        // BRAINTREE_PAYPAL_RECHARGE
        else if (mValues.get(position).getType().equals(TypeTransaction.BRAINTREE_PAYPAL_RECHARGE) ||
                mValues.get(position).getType().equals(TypeTransaction.XPAY_PAYPAL_RECHARGE)){
            // Both PayPal recharge types produce the same fixed row, so neither needs the record's
            // position.
            paypalRechargeType(holder);
        }
        // BRAINTREE_CREDIT_CARD_RECHARGE
        else if (mValues.get(position).getType().equals(TypeTransaction.BRAINTREE_CREDIT_CARD_RECHARGE) ||
                mValues.get(position).getType().equals(TypeTransaction.XPAY_CREDIT_CARD_RECHARGE) ||
                mValues.get(position).getType().equals(TypeTransaction.ADYEN_CREDIT_CARD_RECHARGE) ||
                mValues.get(position).getType().equals(TypeTransaction.FONDY_CREDIT_CARD_RECHARGE) ||
                mValues.get(position).getType().equals(TypeTransaction.CLOUDPAYMETNS_CREDIT_CARD_RECHARGE)) {
            // Five card recharge types map to one identical layout. Another card recharge type is
            // styled only if it is added to this condition.
            creditCardRechargeType(holder);
        }
        // CREDIT
        else if (mValues.get(position).getType().equals(TypeTransaction.CREDIT)){
            // CREDIT rows are styled by the sign of the balance change rather than by the type
            // alone; see showCreditType.
            showCreditType(holder, position);
        }
        // TRANSFER_CREDIT
        else if (mValues.get(position).getType().equals(TypeTransaction.TRANSFER_CREDIT)){
            showTransferCredit(holder, position);
        }
        // ONLINE_RECHARGE
        else if (mValues.get(position).getType().equals(TypeTransaction.ONLINE_RECHARGE)){
            showOnlineRecharge(holder, position);
        }
        // E_COMMERCE_PURCHASE
        else if (mValues.get(position).getType().equals(TypeTransaction.E_COMMERCE_PURCHASE)) {
            showEcommerceType(holder, position);
        }

    }

    /*
        E-COMMERCE PURCHASE
    */
    private void showEcommerceType(ViewHolder holder, int position) {

        // The e-commerce row is the only one with white text on a primary-tinted container. The
        // other branches therefore reset the container colour and all four text colours on each
        // bind.
        holder.mTransactionTypeIcon.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
        holder.mCreditSentRow.setTextColor(mContext.getResources().getColor(R.color.white));
        holder.mTranHistText1.setTextColor(mContext.getResources().getColor(R.color.white));
        holder.mTranHistText2.setTextColor(mContext.getResources().getColor(R.color.white));
        holder.mTranHistText4.setTextColor(mContext.getResources().getColor(R.color.white));
        holder.mTransactionContainer.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary90));

        // Only the first and third lines carry text here. The second and fourth are blanked so no
        // text from a previous binding remains on the reused holder.
        holder.mTranHistText1.setText(R.string.coupons);
        holder.mTranHistText2.setText("");
        holder.mTranHistText3.setText(R.string.discover_more);
        holder.mTranHistText3.setTextColor(mContext.getResources().getColor(R.color.white));
        holder.mTranHistText3.setTextAppearance(mContext, R.style.TextViewRoman);
        // The underline is ORed onto the current flags. The other branches remove it by setting
        // the flags to DITHER_FLAG alone, which drops UNDERLINE_TEXT_FLAG.
        holder.mTranHistText3.setPaintFlags(holder.mTranHistText3.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        holder.mTranHistText3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        holder.mTranHistText4.setText("");
    }

    /*
        ONLINE RECHARGE
     */
    private void showOnlineRecharge(ViewHolder holder, int position) {
        // These five colour calls form the reset block that opens every branch except the
        // e-commerce one, undoing its white text and tinted container.
        holder.mTransactionContainer.setBackgroundColor(mContext.getResources().getColor(R.color.transactionHistoryRow));
        holder.mTranHistText1.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText2.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText4.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText3.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));

        // Incoming money uses the skyArgenta colour for both the icon and the amount, as do
        // charges, card and PayPal recharges, and positive credits.
        holder.mTransactionTypeIcon.setBackgroundColor(mContext.getResources().getColor(R.color.skyArgenta));
        holder.mCreditSentRow.setTextColor(mContext.getResources().getColor(R.color.skyArgenta));
        holder.mTranHistText1.setText(mContext.getString(R.string.vending_machine_recharge_hist_trans));

        // The payment method string is compared with TypePayment.toString() ignoring letter case.
        // A method matching none of the three values leaves the second line as the reused holder
        // had it.
        if (this.mValues.get(position).getPaymentMethodType()
                .equalsIgnoreCase(TypePayment.CREDIT_CARD.toString())) {
            holder.mTranHistText2.setText(mContext.getString(R.string.vending_machine_credit_card_hist_trans));
        } else if (this.mValues.get(position).getPaymentMethodType()
                .equalsIgnoreCase(TypePayment.GOOGLE_PAY.toString())) {
            holder.mTranHistText2.setText(mContext.getString(R.string.google_pay));
        } else if (this.mValues.get(position).getPaymentMethodType()
                .equalsIgnoreCase(TypePayment.PAYPAL.toString())) {
            holder.mTranHistText2.setText(mContext.getString(R.string.vending_machine_paypal_hist_trans));
        }

        holder.mTranHistText3.setText(mContext.getString(R.string.vending_machine_at_hist_trans));
        // Restores the plain black style, drops the underline flag and detaches any click listener
        // an e-commerce binding may have left on this view.
        holder.mTranHistText3.setTextAppearance(mContext, R.style.TextViewBlack);
        holder.mTranHistText3.setPaintFlags(Paint.DITHER_FLAG);
        holder.mTranHistText3.setOnClickListener(null);
        // The wallet name comes from UserWalletDAO on each bind, so it shows the wallet that is
        // current when the row is displayed, not a value stored in the record.
        holder.mTranHistText4.setText(UserWalletDAO.getWalletNameOfCurrentWallet());
    }

    /*
        CREDIT
     */
    private void showCreditType(ViewHolder holder, int position) {
        holder.mTransactionContainer.setBackgroundColor(mContext.getResources().getColor(R.color.transactionHistoryRow));
        holder.mTranHistText1.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText2.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText4.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText3.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText3.setTextAppearance(mContext, R.style.TextViewBlack);
        holder.mTranHistText3.setPaintFlags(Paint.DITHER_FLAG);
        holder.mTranHistText3.setOnClickListener(null);

        // The change is current minus previous credit. For example, previous 5.00 and current 7.50
        // give 2.50, so the incoming branch runs; previous 5.00 and current 3.00 give -2.00, so
        // the outgoing branch runs. compareTo ignores scale, so a change of 0.00 counts as
        // incoming. Both getters must return non-null values.
        if (mValues.get(position).getCurrentCredit().subtract(mValues.get(position).getPreviousCredit()).compareTo(BigDecimal.ZERO) >= 0) {
            holder.mTransactionTypeIcon.setBackgroundColor(mContext.getResources().getColor(R.color.skyArgenta));
            holder.mCreditSentRow.setTextColor(mContext.getResources().getColor(R.color.skyArgenta));
            // A non-empty sender name marks credit received from another user. Both null and an
            // empty string fall through to the own-wallet recharge labels.
            if (mValues.get(position).getFromUser() != null && !mValues.get(position).getFromUser().isEmpty()) {
                // For received credit, a missing transaction id selects the plain received-credit
                // label and a present one selects the reversal label.
                if (mValues.get(position).getTransactionId() == null) {
                    holder.mTranHistText1.setText(mContext.getString(R.string.vending_machine_get_credit_hist_trans));
                } else {
                    holder.mTranHistText1.setText(mContext.getString(R.string.vending_machine_get_credit_reversal_hist_trans));
                }
                holder.mTranHistText2.setText(mContext.getString(R.string.connect_vm_current_credit));
                holder.mTranHistText3.setText(mContext.getString(R.string.vending_machine_get_credit_from_hist_trans));
                // The fourth line names the sending user, next to the "from" label set just above.
                holder.mTranHistText4.setText(mValues.get(position).getFromUser());

            } else {
                holder.mTranHistText1.setText(mContext.getString(R.string.vending_machine_recharge_hist_trans));
                // For own-wallet credit, a present transaction id selects the crediting label and
                // a missing one selects the positive-credit label.
                if (mValues.get(position).getTransactionId() != null) {
                    holder.mTranHistText2.setText(mContext.getString(R.string.vending_machine_crediting_hist_trans));
                } else {
                    holder.mTranHistText2.setText(mContext.getString(R.string.vending_machine_positive_credit_hist_trans));
                }
                holder.mTranHistText3.setText(mContext.getString(R.string.vending_machine_at_hist_trans));
                holder.mTranHistText4.setText(UserWalletDAO.getWalletNameOfCurrentWallet());
            }
        } else {
            // A negative change is shown as an outgoing row in the purchase colour, with the
            // donation page title as its second line.
            holder.mTransactionTypeIcon.setBackgroundColor(mContext.getResources().getColor(R.color.colorPurchase));
            holder.mCreditSentRow.setTextColor(mContext.getResources().getColor(R.color.colorPurchase));
            holder.mTranHistText1.setText(mContext.getString(R.string.vending_machine_purchase_hist_trans));
            holder.mTranHistText2.setText(mContext.getString(R.string.donation_page_title));
            holder.mTranHistText3.setText(mContext.getString(R.string.vending_machine_at_hist_trans));
            holder.mTranHistText4.setText(UserWalletDAO.getWalletNameOfCurrentWallet());
        }
    }

    /**
     * Sent credit always uses the purchase colour, with the recipient from getToUser on the fourth
     * line. Unlike CREDIT, the balance change is not inspected.
     */
    private void showTransferCredit(ViewHolder holder, int position) {

        holder.mTransactionContainer.setBackgroundColor(mContext.getResources().getColor(R.color.transactionHistoryRow));
        holder.mTranHistText1.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText2.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText4.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText3.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText3.setTextAppearance(mContext, R.style.TextViewBlack);
        holder.mTranHistText3.setPaintFlags(Paint.DITHER_FLAG);
        holder.mTranHistText3.setOnClickListener(null);

        holder.mTransactionTypeIcon.setBackgroundColor(mContext.getResources().getColor(R.color.colorPurchase));
        holder.mCreditSentRow.setTextColor(mContext.getResources().getColor(R.color.colorPurchase));
        holder.mTranHistText1.setText(mContext.getString(R.string.vending_machine_send_credit_hist_trans));
        holder.mTranHistText2.setText(mContext.getString(R.string.connect_vm_current_credit));
        holder.mTranHistText3.setText(mContext.getString(R.string.vending_machine_send_credit_at_hist_trans));
        holder.mTranHistText4.setText(this.mValues.get(position).getToUser());

    }

    /*
        PAYPAL_RECHARGE
     */
    private void paypalRechargeType(ViewHolder holder) {
        // Every text here is fixed except the wallet name, which is why the method takes no
        // position and reads no field of the record.
        holder.mTransactionContainer.setBackgroundColor(mContext.getResources().getColor(R.color.transactionHistoryRow));
        holder.mTranHistText1.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText2.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText4.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText3.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText3.setTextAppearance(mContext, R.style.TextViewBlack);
        holder.mTranHistText3.setPaintFlags(Paint.DITHER_FLAG);
        holder.mTranHistText3.setOnClickListener(null);

        holder.mTransactionTypeIcon.setBackgroundColor(mContext.getResources().getColor(R.color.skyArgenta));
        holder.mCreditSentRow.setTextColor(mContext.getResources().getColor(R.color.skyArgenta));
        holder.mTranHistText1.setText(mContext.getString(R.string.vending_machine_recharge_hist_trans));
        holder.mTranHistText2.setText(mContext.getString(R.string.vending_machine_paypal_hist_trans));
        holder.mTranHistText3.setText(mContext.getString(R.string.vending_machine_at_hist_trans));
        holder.mTranHistText4.setText(UserWalletDAO.getWalletNameOfCurrentWallet());
    }

    /*
        CREDIT_CARD RECHARGE
     */
    private void creditCardRechargeType(ViewHolder holder) {
        // Same layout as the PayPal recharge except for the second line, which names the credit
        // card method.
        holder.mTransactionContainer.setBackgroundColor(mContext.getResources().getColor(R.color.transactionHistoryRow));
        holder.mTranHistText1.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText2.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText4.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText3.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText3.setTextAppearance(mContext, R.style.TextViewBlack);
        holder.mTranHistText3.setPaintFlags(Paint.DITHER_FLAG);
        holder.mTranHistText3.setOnClickListener(null);

        holder.mTransactionTypeIcon.setBackgroundColor(mContext.getResources().getColor(R.color.skyArgenta));
        holder.mCreditSentRow.setTextColor(mContext.getResources().getColor(R.color.skyArgenta));
        holder.mTranHistText1.setText(mContext.getString(R.string.vending_machine_recharge_hist_trans));
        holder.mTranHistText2.setText(mContext.getString(R.string.vending_machine_credit_card_hist_trans));
        holder.mTranHistText3.setText(mContext.getString(R.string.vending_machine_at_hist_trans));
        holder.mTranHistText4.setText(UserWalletDAO.getWalletNameOfCurrentWallet());
    }

    /*
        CREDIT_REVERSAL
     */
    private void showCreditReversalType(ViewHolder holder, int position, String transactionBleName) {
        // A reversal is labelled as a purchase whose product delivery failed. It uses the darker
        // purchase colour so it stands apart from an ordinary purchase.
        holder.mTransactionContainer.setBackgroundColor(mContext.getResources().getColor(R.color.transactionHistoryRow));
        holder.mTranHistText1.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText2.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText4.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText3.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText3.setTextAppearance(mContext, R.style.TextViewBlack);
        holder.mTranHistText3.setPaintFlags(Paint.DITHER_FLAG);
        holder.mTranHistText3.setOnClickListener(null);

        holder.mTransactionTypeIcon.setBackgroundColor(mContext.getResources().getColor(R.color.colorPurchaseDark));
        holder.mCreditSentRow.setTextColor(mContext.getResources().getColor(R.color.colorPurchaseDark));
        holder.mTranHistText1.setText(mContext.getString(R.string.vending_machine_purchase_hist_trans));
        holder.mTranHistText2.setText(mContext.getString(R.string.vending_machine_product_delivering_failed));
        holder.mTranHistText3.setText(mContext.getString(R.string.vending_machine_at_hist_trans));

        // The fourth line names the machine the reversed purchase ran on, in the same format as
        // purchases and charges.
        getRegNumForTrans(holder, position, transactionBleName);
    }


    /**
     * The first and third labels match those of other purchases. Only the icon colour, the amount
     * colour and the second line depend on whether the vend cost anything.
     */
    private void showPurchaseType(ViewHolder holder, int position, String transactionBleName) {
        holder.mTransactionContainer.setBackgroundColor(mContext.getResources().getColor(R.color.transactionHistoryRow));
        holder.mTranHistText1.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText2.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText4.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText3.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText3.setTextAppearance(mContext, R.style.TextViewBlack);
        holder.mTranHistText3.setPaintFlags(Paint.DITHER_FLAG);
        holder.mTranHistText3.setOnClickListener(null);

        // BigDecimal.equals also compares scale, so 2.00 and 2.0 count as different here. For
        // example, previous 2.00, current 2.00 and isFreeVend true give the free style. Previous
        // 2.00 and current 1.50 give the paid style even when a welfare service id is set.
        if (mValues.get(position).getPreviousCredit().equals(mValues.get(position).getCurrentCredit()) && (mValues.get(position).isFreeVend() || mValues.get(position).getWelfareServiceId() != null)) {
            holder.mTransactionTypeIcon.setBackgroundColor(mContext.getResources().getColor(R.color.freeTransaction));
            holder.mCreditSentRow.setTextColor(mContext.getResources().getColor(R.color.freeTransaction));
            holder.mTranHistText2.setText(mContext.getString(R.string.vending_machine_product_free_hist_trans));
        } else {
            holder.mTransactionTypeIcon.setBackgroundColor(mContext.getResources().getColor(R.color.colorPurchase));
            holder.mCreditSentRow.setTextColor(mContext.getResources().getColor(R.color.colorPurchase));
            holder.mTranHistText2.setText(mContext.getString(R.string.vending_machine_product_hist_trans));
        }

        // Set after the branch because both outcomes share the same first and third labels.
        holder.mTranHistText1.setText(mContext.getString(R.string.vending_machine_purchase_hist_trans));
        holder.mTranHistText3.setText(mContext.getString(R.string.vending_machine_at_hist_trans));

        getRegNumForTrans(holder, position, transactionBleName);
    }

    /**
     * Charges are incoming rows in the recharge colour. The second line separates recycling
     * machines from other machines, using the type that FormatUtil derives from the BLE name.
     */
    private void showChargeType(ViewHolder holder, int position, String transactionBleName) {
        holder.mTransactionContainer.setBackgroundColor(mContext.getResources().getColor(R.color.transactionHistoryRow));
        holder.mTranHistText1.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText2.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText4.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText3.setTextColor(mContext.getResources().getColor(R.color.vmSerialSearch));
        holder.mTranHistText3.setTextAppearance(mContext, R.style.TextViewBlack);
        holder.mTranHistText3.setPaintFlags(Paint.DITHER_FLAG);
        holder.mTranHistText3.setOnClickListener(null);

        holder.mTransactionTypeIcon.setBackgroundColor(mContext.getResources().getColor(R.color.skyArgenta));
        holder.mCreditSentRow.setTextColor(mContext.getResources().getColor(R.color.skyArgenta));
        holder.mTranHistText1.setText(mContext.getString(R.string.vending_machine_recharge_hist_trans));

        // The BLE name is read from the record again here; it is the same value onBindViewHolder
        // passed in as transactionBleName.
        Integer typeVM = FormatUtil.getTypeVM(mValues.get(position).getTransactionBleName());
        // machine type 6 marks a recycling machine
        if (typeVM!= null && typeVM == 6) {
            holder.mTranHistText2.setText(mContext.getString(R.string.recycle_transaction));
        } else {
            holder.mTranHistText2.setText(mContext.getString(R.string.vending_machine_wallet_hist_trans));
        }

        holder.mTranHistText3.setText(mContext.getString(R.string.vending_machine_at_hist_trans));

        getRegNumForTrans(holder, position, transactionBleName);
    }

    /**
     * Builds the fourth line from the machine type label that FormatUtil derives from the BLE
     * name, then a space and the serial number when the record has one. For example, serial "A12"
     * gives the label, a space and "A12", while a null serial gives the label alone. An empty
     * serial is not null, so it still adds the trailing space.
     */
    private void getRegNumForTrans(ViewHolder holder, int position, String transactionBleName) {
        String transactionVmSerialNum = mValues.get(position).getTransactionVmSerialNum();
        if (transactionVmSerialNum == null) {
            holder.mTranHistText4.setText(FormatUtil.getTypeVmString(transactionBleName, mContext));
        } else {
            holder.mTranHistText4.setText(FormatUtil.getTypeVmString(transactionBleName, mContext) + " " + transactionVmSerialNum);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the caller's list directly, so it stays in step with getValueAt and
        // onBindViewHolder as long as that list is not changed without notifying the RecyclerView.
        return mValues.size();
    }

    /**
     * Caches the row's child views once per inflated layout, so binding does no view lookups. The
     * icon and container are kept as plain View because only their background colour is ever set.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTimeStampRow;
        public final TextView mCreditSentRow;
        public final View mTransactionTypeIcon;
        public final TextView mTranHistText1;
        public final TextView mTranHistText2;
        public final TextView mTranHistText3;
        public final TextView mTranHistText4;
        public final View mTransactionContainer;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTransactionTypeIcon = view.findViewById(R.id.iconTransactionType);
            // These casts assume that the ids in list_item_transaction_history are TextViews. Any
            // other widget type there throws ClassCastException when the holder is created.
            mTimeStampRow = (TextView) view.findViewById(R.id.timeStamp);
            mCreditSentRow = (TextView) view.findViewById(R.id.creditSent);
            mTranHistText1 = (TextView) view.findViewById(R.id.text1);
            mTranHistText2 = (TextView) view.findViewById(R.id.text2);
            mTranHistText3 = (TextView) view.findViewById(R.id.text3);
            mTranHistText4 = (TextView) view.findViewById(R.id.text4);
            mTransactionContainer = view.findViewById(R.id.transactionContainer);
        }
    }
}
