/*
 * Gives typed access to the report list layout, a LinearLayout holding a RecyclerView and a
 * Toolbar. inflate builds the tree and passes it to bind, which looks up reportRv and then
 * toolbarLoyalty and throws on the first missing id.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for the report type list (fragment_select_report): the toolbar and the list.
 */
public final class FragmentSelectReportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only the reference is held; no adapter or layout manager is set here.
   */
  @NonNull
  public final RecyclerView reportRv;

  @NonNull
  public final Toolbar toolbarLoyalty;

  private FragmentSelectReportBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView reportRv, @NonNull Toolbar toolbarLoyalty) {
    this.rootView = rootView;
    this.reportRv = reportRv;
    this.toolbarLoyalty = toolbarLoyalty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSelectReportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSelectReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is forced off and done below by addView, so attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_select_report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSelectReportBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.reportRv;
      RecyclerView reportRv = ViewBindings.findChildViewById(rootView, id);
      if (reportRv == null) {
        break missingId;
      }

      id = R.id.toolbarLoyalty;
      Toolbar toolbarLoyalty = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLoyalty == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, or this cast throws ClassCastException.
      return new FragmentSelectReportBinding((LinearLayout) rootView, reportRv, toolbarLoyalty);
    }
    // If reportRv is missing, the message names it and toolbarLoyalty is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
