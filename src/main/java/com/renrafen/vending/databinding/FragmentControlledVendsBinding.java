/*
 * Gives typed access to the views of the fragment_controlled_vends layout: a ComposeView card with
 * a button, expiry title and date texts, a description text, a RecyclerView and a toolbar. inflate
 * builds the tree and passes its root to bind. bind resolves all seven children by id in order and
 * either returns the binding or throws naming the first missing view. The only way in is the
 * three-argument inflate or bind.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for a welfare profile's detail (fragment_controlled_vends): card, validity,
 * services, how it works and the button.
 */
public final class FragmentControlledVendsBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the view given to bind, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ComposeView card;

  @NonNull
  public final Button cardButton;

  @NonNull
  public final TextView expireTimeTitle;

  @NonNull
  public final TextView expiredDate;

  @NonNull
  public final TextView howItWorksDescription;

  /**
   * bind only finds this RecyclerView. No adapter or layout manager is set here, so whoever uses
   * the binding has to supply them.
   */
  @NonNull
  public final RecyclerView profiles;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so each instance is built by bind after all seven lookups returned non-null.
   */
  private FragmentControlledVendsBinding(@NonNull LinearLayout rootView, @NonNull ComposeView card,
      @NonNull Button cardButton, @NonNull TextView expireTimeTitle, @NonNull TextView expiredDate,
      @NonNull TextView howItWorksDescription, @NonNull RecyclerView profiles, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.card = card;
    this.cardButton = cardButton;
    this.expireTimeTitle = expireTimeTitle;
    this.expiredDate = expiredDate;
    this.howItWorksDescription = howItWorksDescription;
    this.profiles = profiles;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentControlledVendsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and attaching is done just below when asked. If
    // attachToParent is true with a null parent, parent.addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_controlled_vends, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentControlledVendsBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, so after a break it identifies the absent view.
    int id;
    // A null lookup breaks out of this block at once. If expiredDate and toolbar are both missing,
    // the exception names expiredDate, since it is checked first.
    missingId: {
      id = R.id.card;
      ComposeView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.cardButton;
      Button cardButton = ViewBindings.findChildViewById(rootView, id);
      if (cardButton == null) {
        break missingId;
      }

      id = R.id.expireTimeTitle;
      TextView expireTimeTitle = ViewBindings.findChildViewById(rootView, id);
      if (expireTimeTitle == null) {
        break missingId;
      }

      id = R.id.expiredDate;
      TextView expiredDate = ViewBindings.findChildViewById(rootView, id);
      if (expiredDate == null) {
        break missingId;
      }

      id = R.id.howItWorksDescription;
      TextView howItWorksDescription = ViewBindings.findChildViewById(rootView, id);
      if (howItWorksDescription == null) {
        break missingId;
      }

      id = R.id.profiles;
      RecyclerView profiles = ViewBindings.findChildViewById(rootView, id);
      if (profiles == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed. The cast throws ClassCastException if
      // rootView is not a LinearLayout.
      return new FragmentControlledVendsBinding((LinearLayout) rootView, card, cardButton,
          expireTimeTitle, expiredDate, howItWorksDescription, profiles, toolbar);
    }
    // Maps the failing id to its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
