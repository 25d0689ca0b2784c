/*
 * Gives typed access to the views of one transaction row: five text views, an image view and a
 * nested LinearLayout. A caller uses either inflate overload, or calls bind on an existing view.
 * Every path ends in bind, which resolves the seven children by id in declaration order and stops
 * at the first one that is absent. The root itself must be a LinearLayout.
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
 * View references for a transaction of the history (holder_transaction_card_item).
 */
public final class HolderTransactionCardItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemAmount;

  @NonNull
  public final TextView itemMessage;

  @NonNull
  public final TextView itemPrice;

  @NonNull
  public final TextView receiveTime;

  @NonNull
  public final ImageView transactionImage;

  @NonNull
  public final LinearLayout transactionNumber;

  @NonNull
  public final TextView transactionTitle;

  private HolderTransactionCardItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView itemAmount,
      @NonNull TextView itemMessage,
      @NonNull TextView itemPrice,
      @NonNull TextView receiveTime,
      @NonNull ImageView transactionImage,
      @NonNull LinearLayout transactionNumber,
      @NonNull TextView transactionTitle) {
    this.rootView = rootView;
    this.itemAmount = itemAmount;
    this.itemMessage = itemMessage;
    this.itemPrice = itemPrice;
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
  public static HolderTransactionCardItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Overload with no parent: the root gets no layout params from a parent, and the result is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderTransactionCardItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params here. Attachment happens explicitly on the next lines,
    // so bind always receives the inflated row rather than the parent.
    View root = inflater.inflate(R.layout.holder_transaction_card_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderTransactionCardItemBinding bind(@NonNull View rootView) {
    // id is updated before every lookup, so on a break it identifies exactly the child that was
    // missing.
    int id;
    missingId: {
      id = R.id.itemAmount;
      TextView itemAmount = ViewBindings.findChildViewById(rootView, id);
      if (itemAmount == null) {
        break missingId;
      }

      id = R.id.itemMessage;
      TextView itemMessage = ViewBindings.findChildViewById(rootView, id);
      if (itemMessage == null) {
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
      // findChildViewById is generic, and its result is cast to LinearLayout at this assignment. A
      // view of a different type under this id fails with a ClassCastException rather than the
      // missing-view error.
      LinearLayout transactionNumber = ViewBindings.findChildViewById(rootView, id);
      if (transactionNumber == null) {
        break missingId;
      }

      id = R.id.transactionTitle;
      TextView transactionTitle = ViewBindings.findChildViewById(rootView, id);
      if (transactionTitle == null) {
        break missingId;
      }

      return new HolderTransactionCardItemBinding((LinearLayout) rootView, itemAmount, itemMessage, itemPrice, receiveTime, transactionImage, transactionNumber, transactionTitle);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
