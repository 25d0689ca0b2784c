/*
 * Gives typed access to the fourteen views of sign-up step 1, whose root is a LinearLayout: a
 * birth date field with its container and title, three switches each paired with a text, an error
 * text, a confirm button and a toolbar. inflate builds the tree and passes it to bind, which
 * checks the ids in field order and throws on the first one absent, so no field of a binding is
 * null. The switches and texts are held separately; nothing here links a switch to its text or
 * reads its state.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for sign-up step 1 (fragment_sign_up_step1): birth date and consents.
 */
public final class FragmentSignUpStep1Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView PhoneNumberText;

  @NonNull
  public final ConstraintLayout birthDateContainer;

  @NonNull
  public final EditText birthDateEdt;

  @NonNull
  public final Button confirmBtn;

  @NonNull
  public final TextView dateOfBirthTitle;

  @NonNull
  public final TextView errorTxt;

  /**
   * This is one of three SwitchCompat fields; each is a separate reference, and their checked
   * states are not read or combined anywhere in this class.
   */
  @NonNull
  public final SwitchCompat privacySwitch;

  @NonNull
  public final TextView privacyTxt;

  /**
   * Bound separately from promotionalTermsSwitch and promotionalTermsTxt; whether those two sit
   * inside this container is decided by the layout, not here.
   */
  @NonNull
  public final ConstraintLayout promotionalTermsLayout;

  @NonNull
  public final SwitchCompat promotionalTermsSwitch;

  @NonNull
  public final TextView promotionalTermsTxt;

  @NonNull
  public final SwitchCompat termsSwitch;

  @NonNull
  public final TextView termsTxt;

  @NonNull
  public final Toolbar toolbar;

  /**
   * All parameters are positional: there are three SwitchCompat and eight TextView parameters.
   * Reordering any same-typed pair would compile but bind the wrong views, so the order must match
   * the call in bind.
   */
  private FragmentSignUpStep1Binding(@NonNull LinearLayout rootView, @NonNull TextView PhoneNumberText,
      @NonNull ConstraintLayout birthDateContainer, @NonNull EditText birthDateEdt,
      @NonNull Button confirmBtn, @NonNull TextView dateOfBirthTitle, @NonNull TextView errorTxt,
      @NonNull SwitchCompat privacySwitch, @NonNull TextView privacyTxt,
      @NonNull ConstraintLayout promotionalTermsLayout,
      @NonNull SwitchCompat promotionalTermsSwitch, @NonNull TextView promotionalTermsTxt,
      @NonNull SwitchCompat termsSwitch, @NonNull TextView termsTxt, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.PhoneNumberText = PhoneNumberText;
    this.birthDateContainer = birthDateContainer;
    this.birthDateEdt = birthDateEdt;
    this.confirmBtn = confirmBtn;
    this.dateOfBirthTitle = dateOfBirthTitle;
    this.errorTxt = errorTxt;
    this.privacySwitch = privacySwitch;
    this.privacyTxt = privacyTxt;
    this.promotionalTermsLayout = promotionalTermsLayout;
    this.promotionalTermsSwitch = promotionalTermsSwitch;
    this.promotionalTermsTxt = promotionalTermsTxt;
    this.termsSwitch = termsSwitch;
    this.termsTxt = termsTxt;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSignUpStep1Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSignUpStep1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is forced off and done below, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_sign_up_step1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSignUpStep1Binding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks to the error path, leaving id at the failing value.
    missingId: {
      // The lookups run in this fixed order, and that order decides which id the message reports
      // when several are missing.
      id = R.id.PhoneNumberText;
      TextView PhoneNumberText = ViewBindings.findChildViewById(rootView, id);
      if (PhoneNumberText == null) {
        break missingId;
      }

      id = R.id.birthDateContainer;
      ConstraintLayout birthDateContainer = ViewBindings.findChildViewById(rootView, id);
      if (birthDateContainer == null) {
        break missingId;
      }

      id = R.id.birthDateEdt;
      EditText birthDateEdt = ViewBindings.findChildViewById(rootView, id);
      if (birthDateEdt == null) {
        break missingId;
      }

      id = R.id.confirmBtn;
      Button confirmBtn = ViewBindings.findChildViewById(rootView, id);
      if (confirmBtn == null) {
        break missingId;
      }

      id = R.id.dateOfBirthTitle;
      TextView dateOfBirthTitle = ViewBindings.findChildViewById(rootView, id);
      if (dateOfBirthTitle == null) {
        break missingId;
      }

      id = R.id.errorTxt;
      TextView errorTxt = ViewBindings.findChildViewById(rootView, id);
      if (errorTxt == null) {
        break missingId;
      }

      id = R.id.privacySwitch;
      SwitchCompat privacySwitch = ViewBindings.findChildViewById(rootView, id);
      if (privacySwitch == null) {
        break missingId;
      }

      id = R.id.privacyTxt;
      TextView privacyTxt = ViewBindings.findChildViewById(rootView, id);
      if (privacyTxt == null) {
        break missingId;
      }

      id = R.id.promotionalTermsLayout;
      ConstraintLayout promotionalTermsLayout = ViewBindings.findChildViewById(rootView, id);
      if (promotionalTermsLayout == null) {
        break missingId;
      }

      id = R.id.promotionalTermsSwitch;
      SwitchCompat promotionalTermsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (promotionalTermsSwitch == null) {
        break missingId;
      }

      id = R.id.promotionalTermsTxt;
      TextView promotionalTermsTxt = ViewBindings.findChildViewById(rootView, id);
      if (promotionalTermsTxt == null) {
        break missingId;
      }

      id = R.id.termsSwitch;
      SwitchCompat termsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (termsSwitch == null) {
        break missingId;
      }

      id = R.id.termsTxt;
      TextView termsTxt = ViewBindings.findChildViewById(rootView, id);
      if (termsTxt == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, or this cast throws ClassCastException.
      return new FragmentSignUpStep1Binding((LinearLayout) rootView, PhoneNumberText, birthDateContainer, birthDateEdt, confirmBtn,
          dateOfBirthTitle, errorTxt, privacySwitch, privacyTxt, promotionalTermsLayout,
          promotionalTermsSwitch, promotionalTermsTxt, termsSwitch, termsTxt, toolbar);
    }
    // Traced case: if termsSwitch is missing, the twelve earlier lookups have succeeded, the
    // message names termsSwitch, and termsTxt and toolbar are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
