/*
 * Gives typed access to the twelve views of the welcome layout, whose root is a LinearLayout, so
 * that callers never look them up by id themselves. Both inflate overloads build the view tree and
 * pass it to bind. bind resolves every id in a fixed order and throws on the first one it cannot
 * find. A binding therefore only exists when all fields are set, and because the fields are final
 * it stays tied to the one tree it was built from.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for the welcome screen (fragment_new_welcome): phone number entry and access buttons.
 */
public final class FragmentNewWelcomeBinding implements ViewBinding {
  /**
   * Private, and reachable only through getRoot, which returns this same LinearLayout on every
   * call.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button biometricAccess;

  @NonNull
  public final TextView clearBtn;

  @NonNull
  public final ConstraintLayout constraintLayout7;

  @NonNull
  public final Button continueBtn;

  /**
   * Declared as TextView, so the view carrying this id must be a TextView or a subclass; any other
   * type makes the assignment in bind throw ClassCastException.
   */
  @NonNull
  public final TextView flagImg;

  @NonNull
  public final ConstraintLayout phoneNumberContainer;

  @NonNull
  public final EditText phoneNumberEdt;

  @NonNull
  public final TextView pinErrorText;

  @NonNull
  public final TextView prefixTxt;

  @NonNull
  public final TextView solveAProblemTv;

  @NonNull
  public final ImageView splashImage;

  @NonNull
  public final TextView splashText;

  /**
   * Private: only bind calls it, and only after every lookup has returned non-null, so no public
   * field is ever null.
   */
  private FragmentNewWelcomeBinding(@NonNull LinearLayout rootView, @NonNull Button biometricAccess,
      @NonNull TextView clearBtn, @NonNull ConstraintLayout constraintLayout7,
      @NonNull Button continueBtn, @NonNull TextView flagImg,
      @NonNull ConstraintLayout phoneNumberContainer, @NonNull EditText phoneNumberEdt,
      @NonNull TextView pinErrorText, @NonNull TextView prefixTxt,
      @NonNull TextView solveAProblemTv, @NonNull ImageView splashImage,
      @NonNull TextView splashText) {
    this.rootView = rootView;
    this.biometricAccess = biometricAccess;
    this.clearBtn = clearBtn;
    this.constraintLayout7 = constraintLayout7;
    this.continueBtn = continueBtn;
    this.flagImg = flagImg;
    this.phoneNumberContainer = phoneNumberContainer;
    this.phoneNumberEdt = phoneNumberEdt;
    this.pinErrorText = pinErrorText;
    this.prefixTxt = prefixTxt;
    this.solveAProblemTv = solveAProblemTv;
    this.splashImage = splashImage;
    this.splashText = splashText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false); with no parent, the layout_ attributes on the XML root
   * are not turned into layout params, and nothing gets attached.
   */
  @NonNull
  public static FragmentNewWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to the inflater only so that it can build layout params, while attaching
   * is forced off. The view is then added by hand, so attachToParent true needs a non-null parent.
   */
  @NonNull
  public static FragmentNewWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_new_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNewWelcomeBinding bind(@NonNull View rootView) {
    // Kept outside the block so that, after a break, it still holds the id whose lookup failed.
    int id;
    // Every failed lookup breaks straight to the error path below, and the return is reached only
    // when all twelve views were found.
    missingId: {
      id = R.id.biometricAccess;
      // Searches the views below rootView; the generic result is cast to the declared type on
      // assignment, so a wrong type throws instead of breaking out.
      Button biometricAccess = ViewBindings.findChildViewById(rootView, id);
      if (biometricAccess == null) {
        break missingId;
      }

      id = R.id.clearBtn;
      TextView clearBtn = ViewBindings.findChildViewById(rootView, id);
      if (clearBtn == null) {
        break missingId;
      }

      id = R.id.constraintLayout7;
      ConstraintLayout constraintLayout7 = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout7 == null) {
        break missingId;
      }

      id = R.id.continueBtn;
      Button continueBtn = ViewBindings.findChildViewById(rootView, id);
      if (continueBtn == null) {
        break missingId;
      }

      id = R.id.flagImg;
      TextView flagImg = ViewBindings.findChildViewById(rootView, id);
      if (flagImg == null) {
        break missingId;
      }

      id = R.id.phoneNumberContainer;
      ConstraintLayout phoneNumberContainer = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumberContainer == null) {
        break missingId;
      }

      id = R.id.phoneNumberEdt;
      EditText phoneNumberEdt = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumberEdt == null) {
        break missingId;
      }

      id = R.id.pinErrorText;
      TextView pinErrorText = ViewBindings.findChildViewById(rootView, id);
      if (pinErrorText == null) {
        break missingId;
      }

      id = R.id.prefixTxt;
      TextView prefixTxt = ViewBindings.findChildViewById(rootView, id);
      if (prefixTxt == null) {
        break missingId;
      }

      id = R.id.solveAProblemTv;
      TextView solveAProblemTv = ViewBindings.findChildViewById(rootView, id);
      if (solveAProblemTv == null) {
        break missingId;
      }

      id = R.id.splashImage;
      ImageView splashImage = ViewBindings.findChildViewById(rootView, id);
      if (splashImage == null) {
        break missingId;
      }

      id = R.id.splashText;
      TextView splashText = ViewBindings.findChildViewById(rootView, id);
      if (splashText == null) {
        break missingId;
      }

      // Requires the root itself to be a LinearLayout; any other root throws ClassCastException
      // here.
      return new FragmentNewWelcomeBinding((LinearLayout) rootView, biometricAccess, clearBtn, constraintLayout7, continueBtn,
          flagImg, phoneNumberContainer, phoneNumberEdt, pinErrorText, prefixTxt,
          solveAProblemTv, splashImage, splashText);
    }
    // Turns the numeric id into its full resource name for the message; for example, a missing
    // clearBtn gives a name ending in id/clearBtn.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports only the first missing id in lookup order; for example, if continueBtn is absent,
    // the lookups from flagImg onward never run.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
