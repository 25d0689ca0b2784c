/*
 * Binds one transaction row that can be ticked: a check image, four text views, a transaction
 * image, a nested LinearLayout and the root container. bind resolves seven children by id in a
 * fixed order, then takes the root as mainContainer, so rootView and mainContainer refer to the
 * same view. Every inflation path goes through bind, so a layout missing any of the seven ids
 * fails when the binding is created, not when a field is later read.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for a transaction offered for a report (holder_transaction_report_card_item).
 */
public final class HolderTransactionReportCardItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView checkBtn;

  @NonNull
  public final TextView itemAmount;

  @NonNull
  public final TextView itemPrice;

  @NonNull
  public final LinearLayout mainContainer;

  @NonNull
  public final TextView receiveTime;

  @NonNull
  public final ImageView transactionImage;

  @NonNull
  public final LinearLayout transactionNumber;

  @NonNull
  public final TextView transactionTitle;

  private HolderTransactionReportCardItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView checkBtn,
      @NonNull TextView itemAmount,
      @NonNull TextView itemPrice,
      @NonNull LinearLayout mainContainer,
      @NonNull TextView receiveTime,
      @NonNull ImageView transactionImage,
      @NonNull LinearLayout transactionNumber,
      @NonNull TextView transactionTitle) {
    this.rootView = rootView;
    this.checkBtn = checkBtn;
    this.itemAmount = itemAmount;
    this.itemPrice = itemPrice;
    this.mainContainer = mainContainer;
    this.receiveTime = receiveTime;
    this.transactionImage = transactionImage;
    this.transactionNumber = transactionNumber;
    this.transactionTitle = transactionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderTransactionReportCardItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent; the caller must attach the result.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderTransactionReportCardItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from returning the parent instead of the row, so bind
    // always sees the row's own root.
    View root = inflater.inflate(R.layout.holder_transaction_report_card_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderTransactionReportCardItemBinding bind(@NonNull View rootView) {
    // Each lookup first stores its id here. The first null result breaks out of the labelled block
    // with id still naming that view.
    int id;
    missingId: {
      id = R.id.checkBtn;
      ImageView checkBtn = ViewBindings.findChildViewById(rootView, id);
      if (checkBtn == null) {
        break missingId;
      }

      id = R.id.itemAmount;
      TextView itemAmount = ViewBindings.findChildViewById(rootView, id);
      if (itemAmount == null) {
        break missingId;
      }

      id = R.id.itemPrice;
      TextView itemPrice = ViewBindings.findChildViewById(rootView, id);
      if (itemPrice == null) {
        break missingId;
      }

      id = R.id.receiveTime;
      TextView receiveTime = ViewBindings.findChildViewById(rootView, id);
      if (receiveTime == null) {
        break missingId;
      }

      id = R.id.transactionImage;
      ImageView transactionImage = ViewBindings.findChildViewById(rootView, id);
      if (transactionImage == null) {
        break missingId;
      }

      id = R.id.transactionNumber;
      LinearLayout transactionNumber = ViewBindings.findChildViewById(rootView, id);
      if (transactionNumber == null) {
        break missingId;
      }

      id = R.id.transactionTitle;
      TextView transactionTitle = ViewBindings.findChildViewById(rootView, id);
      if (transactionTitle == null) {
        break missingId;
      }

      // Not a lookup: mainContainer is the root itself, so it is identical to getRoot() and adds
      // no failure case.
      LinearLayout mainContainer = (LinearLayout) rootView;

      // The argument order must match the constructor's parameter list, which puts mainContainer
      // between itemPrice and receiveTime rather than in lookup order.
      return new HolderTransactionReportCardItemBinding((LinearLayout) rootView, checkBtn, itemAmount, itemPrice, mainContainer, receiveTime, transactionImage, transactionNumber, transactionTitle);
    }
    // For instance, if checkBtn and itemAmount resolve but itemPrice does not, the later ids are
    // never tried and the message names itemPrice.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
