/*
 * Gives typed access to the two views the activity_complete_profile layout must contain. inflate
 * builds the view tree and passes its root to bind, which looks up each child by id and either
 * returns a binding or throws naming the first id it could not find. Only bind calls the private
 * constructor, so both public fields are always set on any instance.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for the complete-profile activity (activity_complete_profile): the navigation
 * host and the loading overlay.
 */
public final class ActivityCompleteProfileBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final FrameLayout spinnerContainer;

  private ActivityCompleteProfileBinding(@NonNull FrameLayout rootView,
      @NonNull FragmentContainerView fragmentContainer, @NonNull FrameLayout spinnerContainer) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.spinnerContainer = spinnerContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCompleteProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCompleteProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach argument is always false, so the layout's own root comes back rather than the
    // parent. When attachToParent is true the root is added afterwards, and a null parent in that
    // case throws at addView.
    View root = inflater.inflate(R.layout.activity_complete_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCompleteProfileBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so a break out of this labelled block leaves id on the
    // first view not found. For example, with fragment_container present but spinnerContainer
    // absent, the exception names R.id.spinnerContainer.
    missingId: {
      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.spinnerContainer;
      FrameLayout spinnerContainer = ViewBindings.findChildViewById(rootView, id);
      if (spinnerContainer == null) {
        break missingId;
      }

      // rootView is cast to FrameLayout here, so a layout whose root is another view class fails
      // with ClassCastException even after both children were found.
      return new ActivityCompleteProfileBinding((FrameLayout) rootView, fragmentContainer,
          spinnerContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
