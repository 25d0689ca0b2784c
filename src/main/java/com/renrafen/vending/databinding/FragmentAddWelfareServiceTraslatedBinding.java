/*
 * Binds the views of a layout holding an image frame, a code text field, a confirm button, a
 * header and an image container, either by inflating it or by binding an existing view. inflate
 * funnels into bind, which checks five child ids in order and throws a NullPointerException naming
 * the first one absent. The outer view is not searched for but cast, and it serves as both
 * rootView and root.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

public final class FragmentAddWelfareServiceTraslatedBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView argOverlayEmptyFrame;

  @NonNull
  public final EditText codeEdt;

  @NonNull
  public final Button confirmBtn;

  @NonNull
  public final FrameLayout headerLayout;

  @NonNull
  public final LinearLayout imageContainer;

  /**
   * Same object as rootView, because bind makes no lookup for this id and reuses the view it was
   * given.
   */
  @NonNull
  public final ConstraintLayout root;

  private FragmentAddWelfareServiceTraslatedBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView argOverlayEmptyFrame, @NonNull EditText codeEdt,
      @NonNull Button confirmBtn, @NonNull FrameLayout headerLayout,
      @NonNull LinearLayout imageContainer, @NonNull ConstraintLayout root) {
    this.rootView = rootView;
    this.argOverlayEmptyFrame = argOverlayEmptyFrame;
    this.codeEdt = codeEdt;
    this.confirmBtn = confirmBtn;
    this.headerLayout = headerLayout;
    this.imageContainer = imageContainer;
    this.root = root;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddWelfareServiceTraslatedBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching; the caller places getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddWelfareServiceTraslatedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the layout root instead of the parent; a true
    // attachToParent then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.fragment_add_welfare_service_traslated, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddWelfareServiceTraslatedBinding bind(@NonNull View rootView) {
    int id;
    // A break leaves id holding the last id tried, so the error names the first missing view; for
    // example, if code_edt is absent, confirm_btn and later ids are never checked.
    missingId: {
      id = R.id.argOverlayEmptyFrame;
      ImageView argOverlayEmptyFrame = ViewBindings.findChildViewById(rootView, id);
      if (argOverlayEmptyFrame == null) {
        break missingId;
      }

      id = R.id.code_edt;
      EditText codeEdt = ViewBindings.findChildViewById(rootView, id);
      if (codeEdt == null) {
        break missingId;
      }

      id = R.id.confirm_btn;
      Button confirmBtn = ViewBindings.findChildViewById(rootView, id);
      if (confirmBtn == null) {
        break missingId;
      }

      id = R.id.header_layout;
      FrameLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.imageContainer;
      LinearLayout imageContainer = ViewBindings.findChildViewById(rootView, id);
      if (imageContainer == null) {
        break missingId;
      }

      // No search is made here; the given view itself becomes root, and a root that is not a
      // ConstraintLayout throws ClassCastException.
      ConstraintLayout root = (ConstraintLayout) rootView;

      return new FragmentAddWelfareServiceTraslatedBinding((ConstraintLayout) rootView,
          argOverlayEmptyFrame, codeEdt, confirmBtn, headerLayout, imageContainer, root);
    }
    // getResourceName gives the readable name of the failing id for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
