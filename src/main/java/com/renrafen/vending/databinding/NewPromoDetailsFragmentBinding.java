/*
 * Wraps the new_promo_details_fragment layout in one object that holds typed references to its
 * views. The inflate overloads build the view tree and pass its root to bind. bind looks up each
 * required child by id and calls the private constructor only when all of them are found.
 * Otherwise it throws a NullPointerException naming the first id it could not find. The root must
 * be a LinearLayout, because bind casts it to one and getRoot returns it as that type.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for the promo details page (new_promo_details_fragment): title, validity, card,
 * office chips, how it works and the button.
 */
public final class NewPromoDetailsFragmentBinding implements ViewBinding {
  /**
   * Reachable only through getRoot, typed as the LinearLayout that bind cast the root to.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A ComposeView that hosts Compose content inside this XML layout, as officeChips does; nothing
   * in this class sets that content.
   */
  @NonNull
  public final ComposeView card;

  @NonNull
  public final Button detailsButton;

  @NonNull
  public final TextView expireTimeTitle;

  @NonNull
  public final TextView howItWorks;

  @NonNull
  public final TextView howItWorksDescription;

  @NonNull
  public final ComposeView officeChips;

  @NonNull
  public final TextView title;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind after every lookup has succeeded, and no field is
   * ever null.
   */
  private NewPromoDetailsFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull ComposeView card,
      @NonNull Button detailsButton,
      @NonNull TextView expireTimeTitle,
      @NonNull TextView howItWorks,
      @NonNull TextView howItWorksDescription,
      @NonNull ComposeView officeChips,
      @NonNull TextView title,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.card = card;
    this.detailsButton = detailsButton;
    this.expireTimeTitle = expireTimeTitle;
    this.howItWorks = howItWorks;
    this.howItWorksDescription = howItWorksDescription;
    this.officeChips = officeChips;
    this.title = title;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NewPromoDetailsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewPromoDetailsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching. The parent is used only to build the root's
    // layout params, and the manual addView below keeps root pointing at the layout's own root
    // rather than at parent.
    View root = inflater.inflate(R.layout.new_promo_details_fragment, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewPromoDetailsFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still set to the view it was looking
    // for. The checks run in a fixed order, so if both title and toolbar are missing, the message
    // names title.
    missingId: {
      id = R.id.card;
      ComposeView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.detailsButton;
      Button detailsButton = ViewBindings.findChildViewById(rootView, id);
      if (detailsButton == null) {
        break missingId;
      }

      id = R.id.expireTimeTitle;
      TextView expireTimeTitle = ViewBindings.findChildViewById(rootView, id);
      if (expireTimeTitle == null) {
        break missingId;
      }

      id = R.id.howItWorks;
      TextView howItWorks = ViewBindings.findChildViewById(rootView, id);
      if (howItWorks == null) {
        break missingId;
      }

      id = R.id.howItWorksDescription;
      TextView howItWorksDescription = ViewBindings.findChildViewById(rootView, id);
      if (howItWorksDescription == null) {
        break missingId;
      }

      id = R.id.officeChips;
      ComposeView officeChips = ViewBindings.findChildViewById(rootView, id);
      if (officeChips == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout, which happens when
      // bind is handed some other view.
      return new NewPromoDetailsFragmentBinding((LinearLayout) rootView, card, detailsButton, expireTimeTitle, howItWorks, howItWorksDescription, officeChips, title, toolbar);
    }
    // getResourceName turns the int id into a package:type/entry name, so a failed card lookup
    // produces a message ending in id/card.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
