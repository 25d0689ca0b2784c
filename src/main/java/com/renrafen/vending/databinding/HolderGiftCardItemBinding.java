/*
 * Holds typed references to a row's root LinearLayout, its text view and its image view. inflate
 * creates the view tree and passes it to bind. bind resolves the text view first and then the
 * image view, and returns a binding only when both exist.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for a gift card row (holder_gift_card_item): image and name.
 */
public final class HolderGiftCardItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemTxt;

  @NonNull
  public final ImageView welfareServiceIcon;

  private HolderGiftCardItemBinding(@NonNull LinearLayout rootView, @NonNull TextView itemTxt,
      @NonNull ImageView welfareServiceIcon) {
    this.rootView = rootView;
    this.itemTxt = itemTxt;
    this.welfareServiceIcon = welfareServiceIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderGiftCardItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.holder_gift_card_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderGiftCardItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.itemTxt;
      TextView itemTxt = ViewBindings.findChildViewById(rootView, id);
      if (itemTxt == null) {
        break missingId;
      }

      id = R.id.welfareServiceIcon;
      ImageView welfareServiceIcon = ViewBindings.findChildViewById(rootView, id);
      if (welfareServiceIcon == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose root is another type fails here with a
      // ClassCastException.
      return new HolderGiftCardItemBinding((LinearLayout) rootView, itemTxt, welfareServiceIcon);
    }
    // id still holds the lookup that failed, so the exception names that view's resource. For
    // example, if the text view is found but the image view is not, the image view's name is
    // reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
