/*
 * Gives typed access to the single required view of the activity_scan_vending_point layout, its
 * loading overlay. inflate creates the view tree and hands the root to bind, which either finds
 * spinnerContainer and returns the binding or throws naming that id. Unlike most activity bindings
 * here, there is no fragment container lookup.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for the vending point scan activity (activity_scan_vending_point): the loading
 * overlay.
 */
public final class ActivityScanVendingPointBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout spinnerContainer;

  private ActivityScanVendingPointBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout spinnerContainer) {
    this.rootView = rootView;
    this.spinnerContainer = spinnerContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanVendingPointBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanVendingPointBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so bind gets the layout root. The root is added to parent only
    // when attachToParent is true, and a null parent then throws at addView.
    View root = inflater.inflate(R.layout.activity_scan_vending_point, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanVendingPointBinding bind(@NonNull View rootView) {
    int id;
    // Only spinnerContainer is checked, so any failure message names R.id.spinnerContainer.
    missingId: {
      id = R.id.spinnerContainer;
      FrameLayout spinnerContainer = ViewBindings.findChildViewById(rootView, id);
      if (spinnerContainer == null) {
        break missingId;
      }

      // The layout root has to be a FrameLayout; otherwise this cast throws ClassCastException.
      return new ActivityScanVendingPointBinding((FrameLayout) rootView, spinnerContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
