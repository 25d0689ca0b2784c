/*
 * Holds typed references to a row layout's root LinearLayout and its two text views. inflate
 * builds the view tree from the layout resource and passes it to bind. bind looks up each child by
 * id in a fixed order, then either returns an instance holding them all or throws naming the first
 * id it could not find.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for a break area row (holder_break_area): title and description.
 */
public final class HolderBreakAreaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView areaDescriptionTxt;

  @NonNull
  public final TextView areaTitleTxt;

  private HolderBreakAreaBinding(@NonNull LinearLayout rootView, @NonNull TextView areaDescriptionTxt,
      @NonNull TextView areaTitleTxt) {
    this.rootView = rootView;
    this.areaDescriptionTxt = areaDescriptionTxt;
    this.areaTitleTxt = areaTitleTxt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderBreakAreaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view, so it returns the row itself. Passing parent still
    // supplies layout params, and attachment happens only in the addView below. A true flag with a
    // null parent throws a NullPointerException there.
    View root = inflater.inflate(R.layout.holder_break_area, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderBreakAreaBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.areaDescriptionTxt;
      TextView areaDescriptionTxt = ViewBindings.findChildViewById(rootView, id);
      if (areaDescriptionTxt == null) {
        break missingId;
      }

      id = R.id.areaTitleTxt;
      TextView areaTitleTxt = ViewBindings.findChildViewById(rootView, id);
      if (areaTitleTxt == null) {
        break missingId;
      }

      return new HolderBreakAreaBinding((LinearLayout) rootView, areaDescriptionTxt, areaTitleTxt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
