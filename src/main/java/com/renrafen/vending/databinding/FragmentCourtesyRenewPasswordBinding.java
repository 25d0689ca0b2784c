/*
 * Gives typed access to the views of the fragment_courtesy_renew_password layout: a toolbar, the
 * email-sent text, two buttons and two further texts. inflate builds the view tree and hands its
 * root to bind. bind finds each of the six children by id in order and either returns the binding
 * or throws naming the first one absent. The binding holds no state other than these references.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for the courtesy PIN renewal page (fragment_courtesy_renew_password).
 */
public final class FragmentCourtesyRenewPasswordBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the view passed to bind, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView emailSentToText;

  @NonNull
  public final Button openEmailAppBtn;

  @NonNull
  public final Button sendAgainButton;

  @NonNull
  public final TextView clickHereForceSms;

  @NonNull
  public final TextView insertManuallyTv;

  /**
   * Private, so instances come only from bind, after all six lookups returned non-null.
   */
  private FragmentCourtesyRenewPasswordBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull TextView emailSentToText, @NonNull Button openEmailAppBtn, @NonNull Button sendAgainButton, @NonNull TextView clickHereForceSms, @NonNull TextView insertManuallyTv) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.emailSentToText = emailSentToText;
    this.openEmailAppBtn = openEmailAppBtn;
    this.sendAgainButton = sendAgainButton;
    this.clickHereForceSms = clickHereForceSms;
    this.insertManuallyTv = insertManuallyTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCourtesyRenewPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root has no container layout params until the caller
    // attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCourtesyRenewPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater. It is done by hand below when attachToParent is
    // true, and then parent must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_courtesy_renew_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCourtesyRenewPasswordBinding bind(@NonNull View rootView) {
    // Keeps the id of the lookup in progress, so the failure path can name the missing view.
    int id;
    // Any null result breaks out of this block and skips the rest. With both openEmailAppBtn and
    // insertManuallyTv missing, only openEmailAppBtn is reported.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.emailSentToText;
      TextView emailSentToText = ViewBindings.findChildViewById(rootView, id);
      if (emailSentToText == null) {
        break missingId;
      }

      id = R.id.openEmailAppBtn;
      Button openEmailAppBtn = ViewBindings.findChildViewById(rootView, id);
      if (openEmailAppBtn == null) {
        break missingId;
      }

      id = R.id.sendAgainButton;
      Button sendAgainButton = ViewBindings.findChildViewById(rootView, id);
      if (sendAgainButton == null) {
        break missingId;
      }

      id = R.id.clickHereForceSms;
      TextView clickHereForceSms = ViewBindings.findChildViewById(rootView, id);
      if (clickHereForceSms == null) {
        break missingId;
      }

      id = R.id.insertManuallyTv;
      TextView insertManuallyTv = ViewBindings.findChildViewById(rootView, id);
      if (insertManuallyTv == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast throws ClassCastException if rootView
      // is not a LinearLayout.
      return new FragmentCourtesyRenewPasswordBinding((LinearLayout) rootView, toolbar, emailSentToText, openEmailAppBtn, sendAgainButton, clickHereForceSms, insertManuallyTv);
    }
    // Resolves the failing id to its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
