/*
 * Gives typed access to the views of the fragment_login_step2 layout: a digits wrapper, a login
 * button, subheader and error texts, a send-again text, a show-password image and a toolbar.
 * inflate builds the tree and passes its root to bind. bind looks up the seven children by id in
 * order and either returns the binding or throws naming the first missing one. The individual
 * digit views are not fields, so reaching one from this binding means going through digitsWrapper.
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
 * View references for login step 2 (fragment_login_step2): the six PIN digits and the login actions.
 */
public final class FragmentLoginStep2Binding implements ViewBinding {
  /**
   * Returned by getRoot. It is the view given to bind, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout digitsWrapper;

  @NonNull
  public final Button loginBtn;

  @NonNull
  public final TextView pageSubheaderText;

  @NonNull
  public final TextView pinErrorText;

  @NonNull
  public final TextView sendAgainTv;

  @NonNull
  public final ImageView showPassword;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind, after each of the seven lookups returned non-null.
   */
  private FragmentLoginStep2Binding(@NonNull LinearLayout rootView, @NonNull LinearLayout digitsWrapper,
      @NonNull Button loginBtn, @NonNull TextView pageSubheaderText,
      @NonNull TextView pinErrorText, @NonNull TextView sendAgainTv,
      @NonNull ImageView showPassword, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.digitsWrapper = digitsWrapper;
    this.loginBtn = loginBtn;
    this.pageSubheaderText = pageSubheaderText;
    this.pinErrorText = pinErrorText;
    this.sendAgainTv = sendAgainTv;
    this.showPassword = showPassword;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginStep2Binding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout params until the caller
    // attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginStep2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and the next lines attach by hand when asked.
    // With attachToParent true and parent null, parent.addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_login_step2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginStep2Binding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, so after a break it identifies the absent view.
    int id;
    // Each null result breaks out of this block and skips the remaining checks. If pinErrorText
    // and toolbar are both missing, the message names pinErrorText.
    missingId: {
      id = R.id.digitsWrapper;
      LinearLayout digitsWrapper = ViewBindings.findChildViewById(rootView, id);
      if (digitsWrapper == null) {
        break missingId;
      }

      id = R.id.loginBtn;
      Button loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      id = R.id.pageSubheaderText;
      TextView pageSubheaderText = ViewBindings.findChildViewById(rootView, id);
      if (pageSubheaderText == null) {
        break missingId;
      }

      id = R.id.pinErrorText;
      TextView pinErrorText = ViewBindings.findChildViewById(rootView, id);
      if (pinErrorText == null) {
        break missingId;
      }

      id = R.id.sendAgainTv;
      TextView sendAgainTv = ViewBindings.findChildViewById(rootView, id);
      if (sendAgainTv == null) {
        break missingId;
      }

      id = R.id.showPassword;
      ImageView showPassword = ViewBindings.findChildViewById(rootView, id);
      if (showPassword == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded. The cast throws ClassCastException if
      // rootView is not a LinearLayout.
      return new FragmentLoginStep2Binding((LinearLayout) rootView, digitsWrapper, loginBtn, pageSubheaderText, pinErrorText,
          sendAgainTv, showPassword, toolbar);
    }
    // Resolves the failing id to its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
