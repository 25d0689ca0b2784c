/*
 * Gives typed access to the eleven views of the PIN-change layout, whose root is a LinearLayout:
 * two titles, two digit containers each with an ImageView, a divider, an error text and a continue
 * button. inflate builds the tree and passes it to bind, which looks the views up in field order
 * and throws on the first missing id. Only the containers are bound, not the views inside them, so
 * the digits themselves must be reached through digitsWrapper and repeatDigitsWrapper.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for the PIN change (fragment_renew_password): current PIN, new PIN and its confirmation.
 */
public final class FragmentRenewPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView insertNewPasswordTitle;

  @NonNull
  public final TextView pageSubheaderText;

  /**
   * Holds only the container; any child inside it must be reached through it, for example with
   * getChildAt.
   */
  @NonNull
  public final LinearLayout digitsWrapper;

  @NonNull
  public final ImageView showPasswordEmail;

  /**
   * Typed as plain View, so a view of any type with this id passes the lookup in bind.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final TextView confirmPinTitle;

  @NonNull
  public final LinearLayout repeatDigitsWrapper;

  @NonNull
  public final ImageView showPassword;

  @NonNull
  public final TextView pinErrorText;

  @NonNull
  public final Button continueButton;

  /**
   * Takes all its parameters by position, and many share a type; swapping two of them, for example
   * digitsWrapper and repeatDigitsWrapper, would still compile but would bind the wrong views, so
   * this order must match the call in bind.
   */
  private FragmentRenewPasswordBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull TextView insertNewPasswordTitle, @NonNull TextView pageSubheaderText, @NonNull LinearLayout digitsWrapper, @NonNull ImageView showPasswordEmail, @NonNull View divider, @NonNull TextView confirmPinTitle, @NonNull LinearLayout repeatDigitsWrapper, @NonNull ImageView showPassword, @NonNull TextView pinErrorText, @NonNull Button continueButton) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.insertNewPasswordTitle = insertNewPasswordTitle;
    this.pageSubheaderText = pageSubheaderText;
    this.digitsWrapper = digitsWrapper;
    this.showPasswordEmail = showPasswordEmail;
    this.divider = divider;
    this.confirmPinTitle = confirmPinTitle;
    this.repeatDigitsWrapper = repeatDigitsWrapper;
    this.showPassword = showPassword;
    this.pinErrorText = pinErrorText;
    this.continueButton = continueButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRenewPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRenewPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is forced off and done by hand below, so attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_renew_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRenewPasswordBinding bind(@NonNull View rootView) {
    int id;
    // A break from any lookup skips the return and leaves id naming the view that was not found.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.insertNewPasswordTitle;
      TextView insertNewPasswordTitle = ViewBindings.findChildViewById(rootView, id);
      if (insertNewPasswordTitle == null) {
        break missingId;
      }

      id = R.id.pageSubheaderText;
      TextView pageSubheaderText = ViewBindings.findChildViewById(rootView, id);
      if (pageSubheaderText == null) {
        break missingId;
      }

      id = R.id.digitsWrapper;
      LinearLayout digitsWrapper = ViewBindings.findChildViewById(rootView, id);
      if (digitsWrapper == null) {
        break missingId;
      }

      id = R.id.showPasswordEmail;
      ImageView showPasswordEmail = ViewBindings.findChildViewById(rootView, id);
      if (showPasswordEmail == null) {
        break missingId;
      }

      // No type narrowing happens on this assignment, so only whether the view exists is checked.
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.confirmPinTitle;
      TextView confirmPinTitle = ViewBindings.findChildViewById(rootView, id);
      if (confirmPinTitle == null) {
        break missingId;
      }

      id = R.id.repeatDigitsWrapper;
      LinearLayout repeatDigitsWrapper = ViewBindings.findChildViewById(rootView, id);
      if (repeatDigitsWrapper == null) {
        break missingId;
      }

      id = R.id.showPassword;
      ImageView showPassword = ViewBindings.findChildViewById(rootView, id);
      if (showPassword == null) {
        break missingId;
      }

      id = R.id.pinErrorText;
      TextView pinErrorText = ViewBindings.findChildViewById(rootView, id);
      if (pinErrorText == null) {
        break missingId;
      }

      id = R.id.continueButton;
      Button continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, or this cast throws ClassCastException.
      return new FragmentRenewPasswordBinding((LinearLayout) rootView, toolbar, insertNewPasswordTitle, pageSubheaderText, digitsWrapper, showPasswordEmail, divider, confirmPinTitle, repeatDigitsWrapper, showPassword, pinErrorText, continueButton);
    }
    // The message carries the resource name of the first id not found; for example, a missing
    // confirmPinTitle stops the lookups before repeatDigitsWrapper.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
