/*
 * Binds the views of a card-rooted item layout to typed final fields. inflate loads the layout and
 * passes its root to bind. bind takes the root card directly, then looks up the nine child views
 * by id in a fixed order and builds the binding only if all are present. A missing child ends the
 * lookups and is reported as a NullPointerException carrying its resource name.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

public final class HolderAdditionalServiceBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Holds the root card itself, not a child, so it refers to the same object as rootView.
   */
  @NonNull
  public final CardView cardDetailAdapterId;

  @NonNull
  public final ComposeView hourTimeView;

  @NonNull
  public final ConstraintLayout hourTimeViewContainer;

  @NonNull
  public final ConstraintLayout mainContainer;

  @NonNull
  public final TextView productName;

  @NonNull
  public final TextView quantity;

  @NonNull
  public final TextView recurrenceTime;

  @NonNull
  public final TextView recurrenceTimeDescription;

  @NonNull
  public final ConstraintLayout stackable;

  @NonNull
  public final TextView stackableText;

  /**
   * Private so that instances exist only after bind has found every child view. The arguments are
   * stored as given.
   */
  private HolderAdditionalServiceBinding(@NonNull CardView rootView,
      @NonNull CardView cardDetailAdapterId, @NonNull ComposeView hourTimeView,
      @NonNull ConstraintLayout hourTimeViewContainer, @NonNull ConstraintLayout mainContainer,
      @NonNull TextView productName, @NonNull TextView quantity, @NonNull TextView recurrenceTime,
      @NonNull TextView recurrenceTimeDescription, @NonNull ConstraintLayout stackable,
      @NonNull TextView stackableText) {
    this.rootView = rootView;
    this.cardDetailAdapterId = cardDetailAdapterId;
    this.hourTimeView = hourTimeView;
    this.hourTimeViewContainer = hourTimeViewContainer;
    this.mainContainer = mainContainer;
    this.productName = productName;
    this.quantity = quantity;
    this.recurrenceTime = recurrenceTime;
    this.recurrenceTimeDescription = recurrenceTimeDescription;
    this.stackable = stackable;
    this.stackableText = stackableText;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderAdditionalServiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout attributes have no container to produce layout
    // params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderAdditionalServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the card root rather than the parent, while a
    // non-null parent still provides the layout params.
    View root = inflater.inflate(R.layout.holder_additional_service, parent, false);
    // A true flag needs a non-null parent, since addView is called on it. The root is attached
    // before bind checks its children.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderAdditionalServiceBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this block with id left on the failing id, which the message
    // after the block uses. Falling through to the return means every lookup succeeded.
    missingId: {
      // The root is bound by casting rather than by lookup, so a root that is not a CardView
      // throws ClassCastException before any child is checked.
      CardView cardDetailAdapterId = (CardView) rootView;

      id = R.id.hourTimeView;
      // findChildViewById returns null when no descendant carries the id. A view with the id but
      // of another class fails with ClassCastException here.
      ComposeView hourTimeView = ViewBindings.findChildViewById(rootView, id);
      if (hourTimeView == null) {
        break missingId;
      }

      id = R.id.hourTimeViewContainer;
      ConstraintLayout hourTimeViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (hourTimeViewContainer == null) {
        break missingId;
      }

      id = R.id.main_container;
      ConstraintLayout mainContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.productName;
      TextView productName = ViewBindings.findChildViewById(rootView, id);
      if (productName == null) {
        break missingId;
      }

      id = R.id.quantity;
      TextView quantity = ViewBindings.findChildViewById(rootView, id);
      if (quantity == null) {
        break missingId;
      }

      id = R.id.recurrenceTime;
      TextView recurrenceTime = ViewBindings.findChildViewById(rootView, id);
      if (recurrenceTime == null) {
        break missingId;
      }

      id = R.id.recurrenceTimeDescription;
      TextView recurrenceTimeDescription = ViewBindings.findChildViewById(rootView, id);
      if (recurrenceTimeDescription == null) {
        break missingId;
      }

      id = R.id.stackable;
      ConstraintLayout stackable = ViewBindings.findChildViewById(rootView, id);
      if (stackable == null) {
        break missingId;
      }

      // The order of lookups decides which id is reported when several are missing. For example,
      // with quantity and stackableText both absent, quantity is named.
      id = R.id.stackableText;
      TextView stackableText = ViewBindings.findChildViewById(rootView, id);
      if (stackableText == null) {
        break missingId;
      }

      return new HolderAdditionalServiceBinding((CardView) rootView, cardDetailAdapterId,
          hourTimeView, hourTimeViewContainer, mainContainer, productName, quantity, recurrenceTime,
          recurrenceTimeDescription, stackable, stackableText);
    }
    // Converts the failing numeric id to its package:type/entry name. If the id were unknown to
    // these resources, getResourceName would throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
