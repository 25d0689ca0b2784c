/*
 * Exposes the nine views of the complete_phone_number_fragment layout, including the appcompat
 * Toolbar and SwitchCompat, as typed fields. inflate creates the view tree and hands the root to
 * bind, which checks each id in a fixed order. bind either builds the binding or throws a
 * NullPointerException naming the first id that is absent. The constructor is private, so every
 * instance comes from a bind that found all nine views.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for the complete-profile phone number step (complete_phone_number_fragment).
 */
public final class CompletePhoneNumberFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout phoneNumberContainer;

  /**
   * Declared as a TextView, and bind looks it up as a TextView, so the view with this id in the
   * layout must be a TextView or a subclass of one.
   */
  @NonNull
  public final TextView flagImg;

  @NonNull
  public final TextView prefixTxt;

  @NonNull
  public final EditText phoneNumberEdt;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final SwitchCompat privacySwitch;

  @NonNull
  public final TextView privacyTxt;

  @NonNull
  public final Button confirmBtn;

  /**
   * Parameters mirror the field order and bind's lookup order. A view added to the layout needs a
   * field, a parameter here and a lookup in bind, all kept in step.
   */
  private CompletePhoneNumberFragmentBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull LinearLayout phoneNumberContainer, @NonNull TextView flagImg, @NonNull TextView prefixTxt, @NonNull EditText phoneNumberEdt, @NonNull TextView errorText, @NonNull SwitchCompat privacySwitch, @NonNull TextView privacyTxt, @NonNull Button confirmBtn) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.phoneNumberContainer = phoneNumberContainer;
    this.flagImg = flagImg;
    this.prefixTxt = prefixTxt;
    this.phoneNumberEdt = phoneNumberEdt;
    this.errorText = errorText;
    this.privacySwitch = privacySwitch;
    this.privacyTxt = privacyTxt;
    this.confirmBtn = confirmBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CompletePhoneNumberFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CompletePhoneNumberFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always inflated unattached so bind receives the LinearLayout root. It is
    // attached by hand only when attachToParent is true, and a null parent in that case throws at
    // addView.
    View root = inflater.inflate(R.layout.complete_phone_number_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CompletePhoneNumberFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go from toolbar to confirmBtn, and each step records its id before searching. If
    // phoneNumberEdt is missing, the exception names R.id.phoneNumberEdt and none of the later
    // views are looked up.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.phoneNumberContainer;
      LinearLayout phoneNumberContainer = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumberContainer == null) {
        break missingId;
      }

      id = R.id.flagImg;
      TextView flagImg = ViewBindings.findChildViewById(rootView, id);
      if (flagImg == null) {
        break missingId;
      }

      id = R.id.prefixTxt;
      TextView prefixTxt = ViewBindings.findChildViewById(rootView, id);
      if (prefixTxt == null) {
        break missingId;
      }

      id = R.id.phoneNumberEdt;
      EditText phoneNumberEdt = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumberEdt == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.privacySwitch;
      // The generic lookup is cast to SwitchCompat by this assignment, so a different switch class
      // under this id throws ClassCastException here.
      SwitchCompat privacySwitch = ViewBindings.findChildViewById(rootView, id);
      if (privacySwitch == null) {
        break missingId;
      }

      id = R.id.privacyTxt;
      TextView privacyTxt = ViewBindings.findChildViewById(rootView, id);
      if (privacyTxt == null) {
        break missingId;
      }

      id = R.id.confirmBtn;
      Button confirmBtn = ViewBindings.findChildViewById(rootView, id);
      if (confirmBtn == null) {
        break missingId;
      }

      // This cast requires a LinearLayout root; any other root class throws ClassCastException.
      return new CompletePhoneNumberFragmentBinding((LinearLayout) rootView, toolbar, phoneNumberContainer, flagImg, prefixTxt, phoneNumberEdt, errorText, privacySwitch, privacyTxt, confirmBtn);
    }
    // Reached only after a failed lookup, with id holding the id of the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
