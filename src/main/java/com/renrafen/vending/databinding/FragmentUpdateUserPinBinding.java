/*
 * Gives typed access to the six views of the PIN entry layout, whose root is a LinearLayout: a
 * toolbar, a title, the digit container, a show-password image, an error text and a continue
 * button. inflate builds the tree and hands it to bind, which resolves the ids in that order and
 * throws on the first one missing. Only the digit container is bound, so each digit view inside it
 * has to be reached through digitsWrapper.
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
 * View references for the custom PIN, steps 1 and 2 (fragment_update_user_pin): the title, the six digits and continue.
 */
public final class FragmentUpdateUserPinBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView confirmPinTitle;

  /**
   * Holds only the container; the views inside it are not bound and must be reached through it.
   */
  @NonNull
  public final LinearLayout digitsWrapper;

  @NonNull
  public final ImageView showPassword;

  @NonNull
  public final TextView pinErrorText;

  @NonNull
  public final Button continueButton;

  /**
   * Parameters are positional and two are TextViews, so confirmPinTitle and pinErrorText must stay
   * in the same order as the call in bind, or they would be silently swapped.
   */
  private FragmentUpdateUserPinBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull TextView confirmPinTitle, @NonNull LinearLayout digitsWrapper, @NonNull ImageView showPassword, @NonNull TextView pinErrorText, @NonNull Button continueButton) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.confirmPinTitle = confirmPinTitle;
    this.digitsWrapper = digitsWrapper;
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
  public static FragmentUpdateUserPinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUpdateUserPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is forced off and done below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_update_user_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUpdateUserPinBinding bind(@NonNull View rootView) {
    int id;
    // A break leaves id at the failing lookup; for example, a missing showPassword stops the
    // lookups before pinErrorText and continueButton.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.confirmPinTitle;
      TextView confirmPinTitle = ViewBindings.findChildViewById(rootView, id);
      if (confirmPinTitle == null) {
        break missingId;
      }

      id = R.id.digitsWrapper;
      LinearLayout digitsWrapper = ViewBindings.findChildViewById(rootView, id);
      if (digitsWrapper == null) {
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
      return new FragmentUpdateUserPinBinding((LinearLayout) rootView, toolbar, confirmPinTitle, digitsWrapper, showPassword, pinErrorText, continueButton);
    }
    // Builds the message from the resource name of the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
