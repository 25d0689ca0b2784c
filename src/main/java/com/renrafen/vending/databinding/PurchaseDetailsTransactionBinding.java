/*
 * Wraps the purchase_details_transaction layout, whose root is a LinearLayout, in one object
 * holding typed references to its twenty views, from the toolbar and amount texts to the card list
 * and the two buttons. inflate builds the tree and hands its root to bind. bind resolves each id
 * in a fixed order inside one labelled block and calls the private constructor only when every
 * view is present. The first absent id ends the lookup and is reported by resource name in a
 * NullPointerException, so a caller gets either a complete binding or none.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for a purchase's detail (purchase_details_transaction and its body).
 */
public final class PurchaseDetailsTransactionBinding implements ViewBinding {
  /**
   * Exposed through getRoot as the LinearLayout that bind cast the root to.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView amount;

  @NonNull
  public final TextView amountCharged;

  /**
   * Typed LinearLayout, so the view under this id in the layout must be a LinearLayout or a
   * subclass of it.
   */
  @NonNull
  public final LinearLayout bottomGradientLayout;

  /**
   * Held as a plain View, like viewHelper, so bind accepts whatever view class carries this id.
   */
  @NonNull
  public final View buttonViewHelper;

  @NonNull
  public final Button cardButton;

  @NonNull
  public final TextView effectivePaid;

  @NonNull
  public final TextView infoNoProductBody;

  @NonNull
  public final TextView infoNoProductLight;

  @NonNull
  public final TextView itemMessage;

  @NonNull
  public final TextView method;

  /**
   * Only a reference to the LinearLayout; nothing in this class adds child views to it.
   */
  @NonNull
  public final LinearLayout purchasesList;

  @NonNull
  public final TextView timestamp;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView toolbarTitleTxt;

  @NonNull
  public final TextView totalAmountText;

  /**
   * A RecyclerView shows nothing until an adapter is set, and this class sets none.
   */
  @NonNull
  public final RecyclerView transactionCardRecycler;

  @NonNull
  public final TextView transactionTitle;

  @NonNull
  public final View viewHelper;

  @NonNull
  public final Button welfareButton;

  @NonNull
  public final TextView welfareMessage;

  /**
   * Private, so the only way to get an instance is bind, which passes it twenty non-null views
   * plus the root.
   */
  private PurchaseDetailsTransactionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView amount,
      @NonNull TextView amountCharged,
      @NonNull LinearLayout bottomGradientLayout,
      @NonNull View buttonViewHelper,
      @NonNull Button cardButton,
      @NonNull TextView effectivePaid,
      @NonNull TextView infoNoProductBody,
      @NonNull TextView infoNoProductLight,
      @NonNull TextView itemMessage,
      @NonNull TextView method,
      @NonNull LinearLayout purchasesList,
      @NonNull TextView timestamp,
      @NonNull Toolbar toolbar,
      @NonNull TextView toolbarTitleTxt,
      @NonNull TextView totalAmountText,
      @NonNull RecyclerView transactionCardRecycler,
      @NonNull TextView transactionTitle,
      @NonNull View viewHelper,
      @NonNull Button welfareButton,
      @NonNull TextView welfareMessage) {
    this.rootView = rootView;
    this.amount = amount;
    this.amountCharged = amountCharged;
    this.bottomGradientLayout = bottomGradientLayout;
    this.buttonViewHelper = buttonViewHelper;
    this.cardButton = cardButton;
    this.effectivePaid = effectivePaid;
    this.infoNoProductBody = infoNoProductBody;
    this.infoNoProductLight = infoNoProductLight;
    this.itemMessage = itemMessage;
    this.method = method;
    this.purchasesList = purchasesList;
    this.timestamp = timestamp;
    this.toolbar = toolbar;
    this.toolbarTitleTxt = toolbarTitleTxt;
    this.totalAmountText = totalAmountText;
    this.transactionCardRecycler = transactionCardRecycler;
    this.transactionTitle = transactionTitle;
    this.viewHelper = viewHelper;
    this.welfareButton = welfareButton;
    this.welfareMessage = welfareMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PurchaseDetailsTransactionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PurchaseDetailsTransactionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so inflate returns the layout's own root rather than parent. The
    // parent still supplies layout params, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.purchase_details_transaction, parent, false);
    // Passing true with a null parent fails at addView, so attaching needs a real parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PurchaseDetailsTransactionBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id currently being looked up, so a break leaves it naming the missing
    // view. The checks run in a fixed order: if both amount and method are missing, amount is
    // reported because it is checked first.
    missingId: {
      id = R.id.amount;
      // findChildViewById is generic, so the found view is cast to TextView on assignment. A view
      // of another class under this id throws ClassCastException here instead of the missing-id
      // error.
      TextView amount = ViewBindings.findChildViewById(rootView, id);
      if (amount == null) {
        break missingId;
      }

      id = R.id.amountCharged;
      TextView amountCharged = ViewBindings.findChildViewById(rootView, id);
      if (amountCharged == null) {
        break missingId;
      }

      id = R.id.bottomGradientLayout;
      LinearLayout bottomGradientLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomGradientLayout == null) {
        break missingId;
      }

      id = R.id.buttonViewHelper;
      // The target type is View, so no cast can fail here; only absence stops the lookup.
      View buttonViewHelper = ViewBindings.findChildViewById(rootView, id);
      if (buttonViewHelper == null) {
        break missingId;
      }

      id = R.id.cardButton;
      Button cardButton = ViewBindings.findChildViewById(rootView, id);
      if (cardButton == null) {
        break missingId;
      }

      id = R.id.effectivePaid;
      TextView effectivePaid = ViewBindings.findChildViewById(rootView, id);
      if (effectivePaid == null) {
        break missingId;
      }

      id = R.id.infoNoProductBody;
      TextView infoNoProductBody = ViewBindings.findChildViewById(rootView, id);
      if (infoNoProductBody == null) {
        break missingId;
      }

      id = R.id.infoNoProductLight;
      TextView infoNoProductLight = ViewBindings.findChildViewById(rootView, id);
      if (infoNoProductLight == null) {
        break missingId;
      }

      id = R.id.itemMessage;
      TextView itemMessage = ViewBindings.findChildViewById(rootView, id);
      if (itemMessage == null) {
        break missingId;
      }

      id = R.id.method;
      TextView method = ViewBindings.findChildViewById(rootView, id);
      if (method == null) {
        break missingId;
      }

      id = R.id.purchasesList;
      LinearLayout purchasesList = ViewBindings.findChildViewById(rootView, id);
      if (purchasesList == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarTitleTxt;
      TextView toolbarTitleTxt = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitleTxt == null) {
        break missingId;
      }

      id = R.id.totalAmountText;
      TextView totalAmountText = ViewBindings.findChildViewById(rootView, id);
      if (totalAmountText == null) {
        break missingId;
      }

      id = R.id.transactionCardRecycler;
      // Cast to RecyclerView on assignment, so the layout must declare a RecyclerView or a
      // subclass under this id.
      RecyclerView transactionCardRecycler = ViewBindings.findChildViewById(rootView, id);
      if (transactionCardRecycler == null) {
        break missingId;
      }

      id = R.id.transactionTitle;
      TextView transactionTitle = ViewBindings.findChildViewById(rootView, id);
      if (transactionTitle == null) {
        break missingId;
      }

      id = R.id.viewHelper;
      View viewHelper = ViewBindings.findChildViewById(rootView, id);
      if (viewHelper == null) {
        break missingId;
      }

      id = R.id.welfareButton;
      Button welfareButton = ViewBindings.findChildViewById(rootView, id);
      if (welfareButton == null) {
        break missingId;
      }

      id = R.id.welfareMessage;
      TextView welfareMessage = ViewBindings.findChildViewById(rootView, id);
      if (welfareMessage == null) {
        break missingId;
      }

      // The root cast throws ClassCastException unless rootView is a LinearLayout, even after
      // every child lookup has succeeded.
      return new PurchaseDetailsTransactionBinding((LinearLayout) rootView, amount, amountCharged, bottomGradientLayout, buttonViewHelper, cardButton, effectivePaid, infoNoProductBody, infoNoProductLight, itemMessage, method, purchasesList, timestamp, toolbar, toolbarTitleTxt, totalAmountText, transactionCardRecycler, transactionTitle, viewHelper, welfareButton, welfareMessage);
    }
    // Reached only through a break. getResourceName gives a package:type/entry name, so a missing
    // welfareMessage yields a message ending in id/welfareMessage.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
