/*
 * Holds typed references to the views of a bottom-sheet layout that offers payment choices, and
 * builds them either by inflating that layout or by binding a view that is already inflated. Both
 * inflate overloads end in bind. bind looks up thirteen child views by id in a fixed order and
 * fails on the first one that is absent. Otherwise it returns an immutable holder whose getRoot
 * gives back the layout's outer ConstraintLayout.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.wallet.button.PayButton;
import com.renrafen.vending.R;

public final class BottomsheetOneClickPaymentMethodBinding implements ViewBinding {
  /**
   * Outermost view of the inflated layout, exposed only through getRoot; it is the same object
   * bind received, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every field is assigned once by the private constructor, which only bind calls after a
   * successful null check for each view, so none of them is null while an instance exists.
   */
  @NonNull
  public final NestedScrollView ScrollView;

  @NonNull
  public final ConstraintLayout alternativePaymentMethodsContainer;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ConstraintLayout edenred;

  @NonNull
  public final Button fabAddNew;

  @NonNull
  public final PayButton gpayButton;

  @NonNull
  public final ImageView logoEdenred;

  @NonNull
  public final ImageView logoSatispay;

  @NonNull
  public final ConstraintLayout mainContainer;

  @NonNull
  public final RecyclerView paymentsRecycler;

  @NonNull
  public final ConstraintLayout satispay;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView toolbarTitleTxt;

  private BottomsheetOneClickPaymentMethodBinding(@NonNull ConstraintLayout rootView,
      @NonNull NestedScrollView ScrollView,
      @NonNull ConstraintLayout alternativePaymentMethodsContainer,
      @NonNull ConstraintLayout container, @NonNull ConstraintLayout edenred,
      @NonNull Button fabAddNew, @NonNull PayButton gpayButton, @NonNull ImageView logoEdenred,
      @NonNull ImageView logoSatispay, @NonNull ConstraintLayout mainContainer,
      @NonNull RecyclerView paymentsRecycler, @NonNull ConstraintLayout satispay,
      @NonNull Toolbar toolbar, @NonNull TextView toolbarTitleTxt) {
    this.rootView = rootView;
    this.ScrollView = ScrollView;
    this.alternativePaymentMethodsContainer = alternativePaymentMethodsContainer;
    this.container = container;
    this.edenred = edenred;
    this.fabAddNew = fabAddNew;
    this.gpayButton = gpayButton;
    this.logoEdenred = logoEdenred;
    this.logoSatispay = logoSatispay;
    this.mainContainer = mainContainer;
    this.paymentsRecycler = paymentsRecycler;
    this.satispay = satispay;
    this.toolbar = toolbar;
    this.toolbarTitleTxt = toolbarTitleTxt;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomsheetOneClickPaymentMethodBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attaching, so the caller must add getRoot to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomsheetOneClickPaymentMethodBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when attaching is requested, because then inflate
    // returns the layout's own root rather than the parent, and bind needs that root; a non-null
    // parent still supplies layout params for it.
    View root = inflater.inflate(R.layout.bottomsheet_one_click_payment_method, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomsheetOneClickPaymentMethodBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so a break out of this labeled block leaves id naming
    // the view that failed; checks run in field order, so a layout missing both logoEdenred and
    // toolbar reports logoEdenred and never reaches toolbar.
    missingId: {
      id = R.id.ScrollView;
      // findChildViewById returns null when no child of rootView carries the id, which is the case
      // each null check catches.
      NestedScrollView ScrollView = ViewBindings.findChildViewById(rootView, id);
      if (ScrollView == null) {
        break missingId;
      }

      id = R.id.alternativePaymentMethodsContainer;
      ConstraintLayout alternativePaymentMethodsContainer = ViewBindings.findChildViewById(rootView, id);
      if (alternativePaymentMethodsContainer == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.edenred;
      ConstraintLayout edenred = ViewBindings.findChildViewById(rootView, id);
      if (edenred == null) {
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

      id = R.id.logoEdenred;
      ImageView logoEdenred = ViewBindings.findChildViewById(rootView, id);
      if (logoEdenred == null) {
        break missingId;
      }

      id = R.id.logoSatispay;
      ImageView logoSatispay = ViewBindings.findChildViewById(rootView, id);
      if (logoSatispay == null) {
        break missingId;
      }

      id = R.id.mainContainer;
      ConstraintLayout mainContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.payments_recycler;
      RecyclerView paymentsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (paymentsRecycler == null) {
        break missingId;
      }

      id = R.id.satispay;
      ConstraintLayout satispay = ViewBindings.findChildViewById(rootView, id);
      if (satispay == null) {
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

      // The cast assumes the layout's outer view is a ConstraintLayout; any other type throws
      // ClassCastException here instead of the missing-view error.
      return new BottomsheetOneClickPaymentMethodBinding((ConstraintLayout) rootView, ScrollView,
          alternativePaymentMethodsContainer, container, edenred, fabAddNew, gpayButton,
          logoEdenred, logoSatispay, mainContainer, paymentsRecycler, satispay, toolbar,
          toolbarTitleTxt);
    }
    // getResourceName turns the numeric id into its full resource name for the message, so a
    // missing gpayButton yields a name ending in id/gpayButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
