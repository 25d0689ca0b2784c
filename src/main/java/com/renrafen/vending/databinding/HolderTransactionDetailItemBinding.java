/*
 * Binds one selectable product row: a check image, price and title texts, and the root container.
 * bind resolves the three children by id, then reuses the root as mainContainer, so the root must
 * be a LinearLayout.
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
 * View references for a product a report may be about (holder_transaction_detail_item).
 */
public final class HolderTransactionDetailItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView checkBtn;

  @NonNull
  public final TextView itemPrice;

  @NonNull
  public final TextView itemTitle;

  @NonNull
  public final LinearLayout mainContainer;

  private HolderTransactionDetailItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView checkBtn,
      @NonNull TextView itemPrice,
      @NonNull TextView itemTitle,
      @NonNull LinearLayout mainContainer) {
    this.rootView = rootView;
    this.checkBtn = checkBtn;
    this.itemPrice = itemPrice;
    this.itemTitle = itemTitle;
    this.mainContainer = mainContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderTransactionDetailItemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the row is created detached and without parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderTransactionDetailItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.holder_transaction_detail_item, parent, false);
    if (attachToParent) {
      // addView is called only here, never by the inflater. A null parent combined with
      // attachToParent true throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderTransactionDetailItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.checkBtn;
      ImageView checkBtn = ViewBindings.findChildViewById(rootView, id);
      if (checkBtn == null) {
        break missingId;
      }

      id = R.id.itemPrice;
      TextView itemPrice = ViewBindings.findChildViewById(rootView, id);
      if (itemPrice == null) {
        break missingId;
      }

      id = R.id.itemTitle;
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      // mainContainer is not looked up: the root view plays that role, so mainContainer and
      // getRoot() return the same object and need no missing-id check. A non-LinearLayout root
      // throws ClassCastException at this cast, before any binding is built.
      LinearLayout mainContainer = (LinearLayout) rootView;

      return new HolderTransactionDetailItemBinding((LinearLayout) rootView, checkBtn, itemPrice, itemTitle, mainContainer);
    }
    // Names the first of checkBtn, itemPrice or itemTitle that was not found, in that order. For
    // example, if only itemTitle is missing, the message carries itemTitle's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
