/*
 * Binds the views of one inflated layout to typed final fields so callers can use them without
 * repeated lookups. Either inflate overload loads the layout and hands its root to bind, which
 * looks up each required child by id in a fixed order. The binding is built only when every child
 * is found. A missing view stops the lookups at once and is reported as a NullPointerException
 * naming its resource id. The root must be a ConstraintLayout, because bind casts it just before
 * constructing the binding.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * All fields are final and set once by the private constructor, so a binding always reflects the
 * view tree it was built from. A new tree needs a new bind call.
 */
public final class FragmentWelfareServiceGiftCardDetailBinding implements ViewBinding {
  /**
   * The layout root returned by getRoot. It is the same object bind received, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ComposeView card;

  @NonNull
  public final Button cardButton;

  @NonNull
  public final TextView expireTimeTitle;

  @NonNull
  public final TextView expiredDate;

  @NonNull
  public final TextView howItWorks;

  @NonNull
  public final TextView howItWorksDescription;

  @NonNull
  public final ConstraintLayout mainCardContainer;

  @NonNull
  public final ConstraintLayout mainContainer;

  @NonNull
  public final RecyclerView profiles;

  @NonNull
  public final NestedScrollView scrollContainer;

  @NonNull
  public final TextView title;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private so that only bind creates instances, and only after every view has been found. Each
   * argument is stored unchanged.
   */
  private FragmentWelfareServiceGiftCardDetailBinding(
      @NonNull ConstraintLayout rootView, @NonNull ComposeView card,
      @NonNull Button cardButton, @NonNull TextView expireTimeTitle,
      @NonNull TextView expiredDate, @NonNull TextView howItWorks,
      @NonNull TextView howItWorksDescription, @NonNull ConstraintLayout mainCardContainer,
      @NonNull ConstraintLayout mainContainer, @NonNull RecyclerView profiles,
      @NonNull NestedScrollView scrollContainer, @NonNull TextView title,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.card = card;
    this.cardButton = cardButton;
    this.expireTimeTitle = expireTimeTitle;
    this.expiredDate = expiredDate;
    this.howItWorks = howItWorks;
    this.howItWorksDescription = howItWorksDescription;
    this.mainCardContainer = mainCardContainer;
    this.mainContainer = mainContainer;
    this.profiles = profiles;
    this.scrollContainer = scrollContainer;
    this.title = title;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWelfareServiceGiftCardDetailBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Passing a null parent means the root's layout attributes get no container to produce layout
    // params, so the caller must size it when attaching it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWelfareServiceGiftCardDetailBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the layout's own root rather than the parent,
    // while a non-null parent still supplies the root's layout params. Attaching happens
    // separately below.
    View root = inflater.inflate(R.layout.fragment_welfare_service_gift_card_detail, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so if a view is missing the exception is thrown after the root
    // has already been added to the parent.
    return bind(root);
  }

  @NonNull
  public static FragmentWelfareServiceGiftCardDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this labeled block with id still holding the id that failed,
    // so the code after the block can name it. Reaching the return inside means all twelve views
    // were found.
    missingId: {
      id = R.id.card;
      // findChildViewById returns null when no descendant has the id. A view that has the id but
      // is of another type fails with a ClassCastException at this assignment instead.
      ComposeView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.card_button;
      Button cardButton = ViewBindings.findChildViewById(rootView, id);
      if (cardButton == null) {
        break missingId;
      }

      id = R.id.expireTimeTitle;
      TextView expireTimeTitle = ViewBindings.findChildViewById(rootView, id);
      if (expireTimeTitle == null) {
        break missingId;
      }

      id = R.id.expired_date;
      TextView expiredDate = ViewBindings.findChildViewById(rootView, id);
      if (expiredDate == null) {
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

      id = R.id.mainCardContainer;
      ConstraintLayout mainCardContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainCardContainer == null) {
        break missingId;
      }

      id = R.id.main_container;
      ConstraintLayout mainContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.profiles;
      RecyclerView profiles = ViewBindings.findChildViewById(rootView, id);
      if (profiles == null) {
        break missingId;
      }

      id = R.id.scroll_container;
      NestedScrollView scrollContainer = ViewBindings.findChildViewById(rootView, id);
      if (scrollContainer == null) {
        break missingId;
      }

      // Lookups run in a fixed sequence, so when several views are missing only the first is
      // reported. For example, with both title and toolbar absent, the message names title.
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

      // This cast throws ClassCastException if the layout root is not a ConstraintLayout, even
      // after every lookup has succeeded.
      return new FragmentWelfareServiceGiftCardDetailBinding((ConstraintLayout) rootView, card,
          cardButton, expireTimeTitle, expiredDate, howItWorks, howItWorksDescription,
          mainCardContainer, mainContainer, profiles, scrollContainer, title, toolbar);
    }
    // getResourceName turns the numeric id into its package:type/entry form for the message. An id
    // unknown to these resources would itself throw Resources.NotFoundException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
