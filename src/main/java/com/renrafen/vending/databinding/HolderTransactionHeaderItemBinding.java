/*
 * Binds a header whose whole layout is a single TextView. No child lookup happens: bind casts the
 * given view to TextView and uses it both as the root and as headerText, so there is no
 * missing-view error path.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.renrafen.vending.R;

/**
 * View references for a day's header in the transaction history (holder_transaction_header_item).
 */
public final class HolderTransactionHeaderItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView headerText;

  private HolderTransactionHeaderItemBinding(@NonNull TextView rootView,
      @NonNull TextView headerText) {
    this.rootView = rootView;
    this.headerText = headerText;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderTransactionHeaderItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderTransactionHeaderItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.holder_transaction_header_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderTransactionHeaderItemBinding bind(@NonNull View rootView) {
    TextView headerText = (TextView) rootView;
    // The same object is passed twice, so changing headerText also changes what getRoot() returns.
    // A root that is not a TextView fails at the cast above with a ClassCastException.
    return new HolderTransactionHeaderItemBinding(headerText, headerText);
  }
}
