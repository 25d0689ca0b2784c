/*
 * Gives typed access to the views of the dialog_alert_new layout: title, message and error-code
 * texts, a Lottie animation view and two buttons. A caller gets an instance from inflate, which
 * builds the view tree and passes its root to bind. bind finds each child by id and either returns
 * a binding holding them or throws on the first one it cannot find. After that the instance only
 * hands back the same view references.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import com.renrafen.vending.R;

/**
 * View references for the alert dialogs of AlertDialogManager (dialog_alert_new), rooted at a LinearLayout.
 */
public final class DialogAlertNewBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the view passed to bind, cast to LinearLayout, so every field below
   * was found under it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView alertErrorCodeTxt;

  @NonNull
  public final LottieAnimationView alertImg;

  @NonNull
  public final TextView alertMessageTxt;

  @NonNull
  public final Button alertPrimaryBtn;

  @NonNull
  public final Button alertSecondaryBtn;

  @NonNull
  public final TextView alertTitleTxt;

  /**
   * Private, so each instance comes out of bind, and only after all six child lookups returned
   * non-null.
   */
  private DialogAlertNewBinding(@NonNull LinearLayout rootView, @NonNull TextView alertErrorCodeTxt,
      @NonNull LottieAnimationView alertImg, @NonNull TextView alertMessageTxt,
      @NonNull Button alertPrimaryBtn, @NonNull Button alertSecondaryBtn,
      @NonNull TextView alertTitleTxt) {
    this.rootView = rootView;
    this.alertErrorCodeTxt = alertErrorCodeTxt;
    this.alertImg = alertImg;
    this.alertMessageTxt = alertMessageTxt;
    this.alertPrimaryBtn = alertPrimaryBtn;
    this.alertSecondaryBtn = alertSecondaryBtn;
    this.alertTitleTxt = alertTitleTxt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAlertNewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no layout params from a container
    // until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAlertNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and attaching is done by hand just below. Passing
    // parent still lets the root take layout params from it. If attachToParent is true while
    // parent is null, parent.addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_alert_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAlertNewBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it still names the view that was
    // not found.
    int id;
    // Any null lookup breaks out of this block and skips the remaining checks, so only the first
    // absent view in this order is reported. For example, when alertImg and alertTitleTxt are both
    // missing, the message names alertImg.
    missingId: {
      id = R.id.alertErrorCodeTxt;
      TextView alertErrorCodeTxt = ViewBindings.findChildViewById(rootView, id);
      if (alertErrorCodeTxt == null) {
        break missingId;
      }

      id = R.id.alertImg;
      LottieAnimationView alertImg = ViewBindings.findChildViewById(rootView, id);
      if (alertImg == null) {
        break missingId;
      }

      id = R.id.alertMessageTxt;
      TextView alertMessageTxt = ViewBindings.findChildViewById(rootView, id);
      if (alertMessageTxt == null) {
        break missingId;
      }

      id = R.id.alertPrimaryBtn;
      Button alertPrimaryBtn = ViewBindings.findChildViewById(rootView, id);
      if (alertPrimaryBtn == null) {
        break missingId;
      }

      id = R.id.alertSecondaryBtn;
      Button alertSecondaryBtn = ViewBindings.findChildViewById(rootView, id);
      if (alertSecondaryBtn == null) {
        break missingId;
      }

      id = R.id.alertTitleTxt;
      TextView alertTitleTxt = ViewBindings.findChildViewById(rootView, id);
      if (alertTitleTxt == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded. The cast throws ClassCastException if
      // rootView is not a LinearLayout.
      return new DialogAlertNewBinding((LinearLayout) rootView, alertErrorCodeTxt, alertImg, alertMessageTxt, alertPrimaryBtn,
          alertSecondaryBtn, alertTitleTxt);
    }
    // Turns the failing id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
