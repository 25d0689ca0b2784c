/*
 * Binds a row made of a LinearLayout root holding one required text view. Both inflate overloads
 * lead into bind, which resolves scanTitle by id and throws a NullPointerException naming it if
 * the layout lacks that view.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for the row that opens the scan of a product's tag (holder_transaction_qrcode_scan_item).
 */
public final class HolderTransactionQrcodeScanItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView scanTitle;

  private HolderTransactionQrcodeScanItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView scanTitle) {
    this.rootView = rootView;
    this.scanTitle = scanTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderTransactionQrcodeScanItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the row detached; the caller must add getRoot() to a parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderTransactionQrcodeScanItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.holder_transaction_qrcode_scan_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderTransactionQrcodeScanItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.scanTitle;
      TextView scanTitle = ViewBindings.findChildViewById(rootView, id);
      if (scanTitle == null) {
        break missingId;
      }

      // Casts the root; a different root type raises ClassCastException instead of the
      // missing-view error.
      return new HolderTransactionQrcodeScanItemBinding((LinearLayout) rootView, scanTitle);
    }
    // With only one lookup, id can only be scanTitle's here, so the message always names that
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
