/*
 * Gives typed access to the six views of the complete_phone_number_verification_fragment layout.
 * inflate builds the view tree and passes the root to bind, which looks up toolbar,
 * pageSubheaderText, pinEdt, errorText, sendNewPinTxt and confirmBtn in that order. bind either
 * returns a binding or throws naming the first id it could not find. Instances come only from
 * bind, so every field is non-null.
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
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for the complete-profile phone number verification step (complete_phone_number_verification_fragment).
 */
public final class CompletePhoneNumberVerificationFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView pageSubheaderText;

  @NonNull
  public final EditText pinEdt;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextView sendNewPinTxt;

  @NonNull
  public final Button confirmBtn;

  /**
   * Parameter order matches both the field order and the lookup order in bind. Any added or
   * removed view has to change all three consistently.
   */
  private CompletePhoneNumberVerificationFragmentBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull TextView pageSubheaderText, @NonNull EditText pinEdt, @NonNull TextView errorText, @NonNull TextView sendNewPinTxt, @NonNull Button confirmBtn) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.pageSubheaderText = pageSubheaderText;
    this.pinEdt = pinEdt;
    this.errorText = errorText;
    this.sendNewPinTxt = sendNewPinTxt;
    this.confirmBtn = confirmBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CompletePhoneNumberVerificationFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CompletePhoneNumberVerificationFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout root rather than the parent. When
    // attachToParent is true the root is added afterwards, and a null parent then throws at
    // addView.
    View root = inflater.inflate(R.layout.complete_phone_number_verification_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CompletePhoneNumberVerificationFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so breaking out leaves id on the first missing view.
    // For example, with pinEdt present but errorText missing, the message names R.id.errorText and
    // sendNewPinTxt and confirmBtn are never looked up.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.pageSubheaderText;
      TextView pageSubheaderText = ViewBindings.findChildViewById(rootView, id);
      if (pageSubheaderText == null) {
        break missingId;
      }

      id = R.id.pinEdt;
      // Assigning the generic result to EditText casts it, so if the view under this id is not an
      // EditText, a ClassCastException is thrown instead of the missing-view exception.
      EditText pinEdt = ViewBindings.findChildViewById(rootView, id);
      if (pinEdt == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.sendNewPinTxt;
      TextView sendNewPinTxt = ViewBindings.findChildViewById(rootView, id);
      if (sendNewPinTxt == null) {
        break missingId;
      }

      id = R.id.confirmBtn;
      Button confirmBtn = ViewBindings.findChildViewById(rootView, id);
      if (confirmBtn == null) {
        break missingId;
      }

      // The root must be a LinearLayout; otherwise this cast throws ClassCastException.
      return new CompletePhoneNumberVerificationFragmentBinding((LinearLayout) rootView, toolbar, pageSubheaderText, pinEdt, errorText, sendNewPinTxt, confirmBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
