/*
 * Maps the activity_login layout to typed references for its fragment container, the ProgressBar
 * spinner and spinnerContainer. inflate builds the tree and hands the root to bind, which checks
 * three ids in a fixed order and either returns a binding holding all three or throws naming the
 * first id it could not find. Only bind reaches the private constructor, so every field is
 * non-null.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for the login activity (activity_login): the fragment container and the loading overlay.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as a plain FrameLayout, not a FragmentContainerView as in the other activity bindings
   * here, and bind's lookup uses the same type.
   */
  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ProgressBar spinner;

  @NonNull
  public final FrameLayout spinnerContainer;

  private ActivityLoginBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout fragmentContainer,
      @NonNull ProgressBar spinner, @NonNull FrameLayout spinnerContainer) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.spinner = spinner;
    this.spinnerContainer = spinnerContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false during inflation, so the returned view is the layout root. It is
    // added to parent only when attachToParent is true, and a null parent then throws at addView.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order fragment_container, spinner, spinnerContainer, and the first
    // failure breaks out with id still set to it. If both spinner and spinnerContainer are
    // missing, the message names R.id.spinner.
    missingId: {
      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.spinner;
      ProgressBar spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.spinnerContainer;
      FrameLayout spinnerContainer = ViewBindings.findChildViewById(rootView, id);
      if (spinnerContainer == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout; otherwise ClassCastException is
      // thrown here.
      return new ActivityLoginBinding((FrameLayout) rootView, fragmentContainer, spinner, spinnerContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
