/*
 * Wraps the views of a bottom sheet with a toolbar, a Google Pay button and an add button, created
 * by inflating its layout or by binding an existing view. Both inflate paths end in bind, which
 * finds six required child views by id. It stops at the first missing one with a
 * NullPointerException naming it. Otherwise it returns an immutable holder whose getRoot is the
 * layout's ConstraintLayout root.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.wallet.button.PayButton;
import com.renrafen.vending.R;

public final class BottomsheetSupportedPaymentMethodsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final Button fabAddNew;

  @NonNull
  public final PayButton gpayButton;

  /**
   * Typed only as View, so the layout may use any view class for this id without breaking the
   * binding.
   */
  @NonNull
  public final View shadow;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView toolbarTitleTxt;

  private BottomsheetSupportedPaymentMethodsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull Button fabAddNew,
      @NonNull PayButton gpayButton, @NonNull View shadow, @NonNull Toolbar toolbar,
      @NonNull TextView toolbarTitleTxt) {
    this.rootView = rootView;
    this.container = container;
    this.fabAddNew = fabAddNew;
    this.gpayButton = gpayButton;
    this.shadow = shadow;
    this.toolbar = toolbar;
    this.toolbarTitleTxt = toolbarTitleTxt;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomsheetSupportedPaymentMethodsBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, leaving placement of getRoot to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomsheetSupportedPaymentMethodsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the returned view is the layout root rather than the parent;
    // attaching is then done by hand, which needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.bottomsheet_supported_payment_methods, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomsheetSupportedPaymentMethodsBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so a break reports exactly the view that failed; with
    // container present but fab_addNew missing, the message names fab_addNew and no later id is
    // checked.
    missingId: {
      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.fab_addNew;
      Button fabAddNew = ViewBindings.findChildViewById(rootView, id);
      if (fabAddNew == null) {
        break missingId;
      }

      id = R.id.gpayButton;
      PayButton gpayButton = ViewBindings.findChildViewById(rootView, id);
      if (gpayButton == null) {
        break missingId;
      }

      id = R.id.shadow;
      View shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarTitle_txt;
      TextView toolbarTitleTxt = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitleTxt == null) {
        break missingId;
      }

      // Casting rootView throws ClassCastException if the bound view is not a ConstraintLayout.
      return new BottomsheetSupportedPaymentMethodsBinding((ConstraintLayout) rootView, container,
          fabAddNew, gpayButton, shadow, toolbar, toolbarTitleTxt);
    }
    // Converts the failing numeric id into its full resource name so the exception text identifies
    // which view was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
