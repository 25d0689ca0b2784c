/*
 * Gives typed access to the eleven views of the complete_email_fragment layout: the name, surname
 * and e-mail rows, errorTxt and the two buttons. inflate creates the view tree and passes its root
 * to bind, which looks the views up one by one in a fixed order. bind either returns a binding
 * holding all eleven or throws a NullPointerException naming the first id it could not find. Only
 * bind calls the private constructor, so every public field is non-null on any instance.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for the complete-profile e-mail step (complete_email_fragment).
 */
public final class CompleteEmailFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout nameLayout;

  @NonNull
  public final EditText nameEdt;

  @NonNull
  public final TextView nameErr;

  @NonNull
  public final FrameLayout surnameLayout;

  /**
   * The field name follows the view id R.id.surnameEdit, so it ends in Edit where the neighbouring
   * fields end in Edt.
   */
  @NonNull
  public final EditText surnameEdit;

  @NonNull
  public final TextView surnameErr;

  @NonNull
  public final FrameLayout emailLayout;

  @NonNull
  public final EditText emailEdt;

  @NonNull
  public final TextView errorTxt;

  @NonNull
  public final Button confirmBtn;

  @NonNull
  public final Button skipStepButton;

  /**
   * Parameters follow the same order as the fields and as the lookups in bind. Adding or removing
   * a view means changing the field, this parameter list, the lookup step and the constructor call
   * in bind together.
   */
  private CompleteEmailFragmentBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout nameLayout, @NonNull EditText nameEdt, @NonNull TextView nameErr, @NonNull FrameLayout surnameLayout, @NonNull EditText surnameEdit, @NonNull TextView surnameErr, @NonNull FrameLayout emailLayout, @NonNull EditText emailEdt, @NonNull TextView errorTxt, @NonNull Button confirmBtn, @NonNull Button skipStepButton) {
    this.rootView = rootView;
    this.nameLayout = nameLayout;
    this.nameEdt = nameEdt;
    this.nameErr = nameErr;
    this.surnameLayout = surnameLayout;
    this.surnameEdit = surnameEdit;
    this.surnameErr = surnameErr;
    this.emailLayout = emailLayout;
    this.emailEdt = emailEdt;
    this.errorTxt = errorTxt;
    this.confirmBtn = confirmBtn;
    this.skipStepButton = skipStepButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CompleteEmailFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CompleteEmailFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so bind gets the LinearLayout root itself. When attachToParent
    // is true the root is added to parent afterwards, and a null parent then throws at addView.
    View root = inflater.inflate(R.layout.complete_email_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CompleteEmailFragmentBinding bind(@NonNull View rootView) {
    int id;
    // The eleven lookups run from nameLayout to skipStepButton, and each one sets id first. The
    // first missing view breaks out with id still pointing at it. For example, if both emailEdt
    // and confirmBtn are missing, the message names R.id.emailEdt and confirmBtn is never looked
    // up.
    missingId: {
      id = R.id.nameLayout;
      FrameLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
        break missingId;
      }

      id = R.id.nameEdt;
      // findChildViewById only searches the views under rootView and is generic, so assigning its
      // result to EditText casts it. If the view with this id is of another class, a
      // ClassCastException is thrown here rather than the missing-view exception.
      EditText nameEdt = ViewBindings.findChildViewById(rootView, id);
      if (nameEdt == null) {
        break missingId;
      }

      id = R.id.nameErr;
      TextView nameErr = ViewBindings.findChildViewById(rootView, id);
      if (nameErr == null) {
        break missingId;
      }

      id = R.id.surnameLayout;
      FrameLayout surnameLayout = ViewBindings.findChildViewById(rootView, id);
      if (surnameLayout == null) {
        break missingId;
      }

      id = R.id.surnameEdit;
      EditText surnameEdit = ViewBindings.findChildViewById(rootView, id);
      if (surnameEdit == null) {
        break missingId;
      }

      id = R.id.surnameErr;
      TextView surnameErr = ViewBindings.findChildViewById(rootView, id);
      if (surnameErr == null) {
        break missingId;
      }

      id = R.id.emailLayout;
      FrameLayout emailLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailLayout == null) {
        break missingId;
      }

      id = R.id.emailEdt;
      EditText emailEdt = ViewBindings.findChildViewById(rootView, id);
      if (emailEdt == null) {
        break missingId;
      }

      id = R.id.errorTxt;
      TextView errorTxt = ViewBindings.findChildViewById(rootView, id);
      if (errorTxt == null) {
        break missingId;
      }

      id = R.id.confirmBtn;
      Button confirmBtn = ViewBindings.findChildViewById(rootView, id);
      if (confirmBtn == null) {
        break missingId;
      }

      id = R.id.skipStepButton;
      Button skipStepButton = ViewBindings.findChildViewById(rootView, id);
      if (skipStepButton == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout with another root class fails here even
      // after all eleven views were found.
      return new CompleteEmailFragmentBinding((LinearLayout) rootView, nameLayout, nameEdt, nameErr, surnameLayout, surnameEdit, surnameErr, emailLayout, emailEdt, errorTxt, confirmBtn, skipStepButton);
    }
    // This point is reached only through a break. getResourceName turns the saved int id into its
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
