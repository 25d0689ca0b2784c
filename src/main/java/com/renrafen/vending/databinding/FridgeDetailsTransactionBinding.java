/*
 * Gives typed access to the seventeen views of the fridge purchase detail layout, whose root is a
 * LinearLayout: texts for amounts, method, times and titles, a purchases container, a card
 * RecyclerView, a card button, a support icon, a toolbar and two plain Views. inflate builds the
 * tree and passes it to bind. bind checks all seventeen ids in field order and throws on the first
 * one absent. The binding only holds references; filling the texts, the list or the recycler is
 * left to callers.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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
 * View references for a fridge purchase's detail (fridge_details_transaction and its body).
 */
public final class FridgeDetailsTransactionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView amount;

  @NonNull
  public final TextView amountCharged;

  /**
   * Typed as plain View, as viewHelper is too, so any view type with this id passes the lookup.
   */
  @NonNull
  public final View buttonViewHelper;

  @NonNull
  public final Button cardButton;

  @NonNull
  public final TextView infoNoProductBody;

  @NonNull
  public final TextView infoNoProductLight;

  @NonNull
  public final TextView itemMessage;

  @NonNull
  public final TextView method;

  /**
   * Only the container is bound; any rows placed inside it are not referenced by this binding.
   */
  @NonNull
  public final LinearLayout purchasesList;

  @NonNull
  public final TextView receiveTime;

  @NonNull
  public final ImageView supportIcon;

  @NonNull
  public final TextView timestamp;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView toolbarTitleTxt;

  /**
   * Only the reference is held; no adapter or layout manager is set here.
   */
  @NonNull
  public final RecyclerView transactionCardRecycler;

  @NonNull
  public final TextView transactionTitle;

  @NonNull
  public final View viewHelper;

  /**
   * Seventeen positional parameters, eleven of them TextViews, so swapping two of them would
   * compile but bind the wrong views; the order must match the call in bind.
   */
  private FridgeDetailsTransactionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView amount,
      @NonNull TextView amountCharged,
      @NonNull View buttonViewHelper,
      @NonNull Button cardButton,
      @NonNull TextView infoNoProductBody,
      @NonNull TextView infoNoProductLight,
      @NonNull TextView itemMessage,
      @NonNull TextView method,
      @NonNull LinearLayout purchasesList,
      @NonNull TextView receiveTime,
      @NonNull ImageView supportIcon,
      @NonNull TextView timestamp,
      @NonNull Toolbar toolbar,
      @NonNull TextView toolbarTitleTxt,
      @NonNull RecyclerView transactionCardRecycler,
      @NonNull TextView transactionTitle,
      @NonNull View viewHelper) {
    this.rootView = rootView;
    this.amount = amount;
    this.amountCharged = amountCharged;
    this.buttonViewHelper = buttonViewHelper;
    this.cardButton = cardButton;
    this.infoNoProductBody = infoNoProductBody;
    this.infoNoProductLight = infoNoProductLight;
    this.itemMessage = itemMessage;
    this.method = method;
    this.purchasesList = purchasesList;
    this.receiveTime = receiveTime;
    this.supportIcon = supportIcon;
    this.timestamp = timestamp;
    this.toolbar = toolbar;
    this.toolbarTitleTxt = toolbarTitleTxt;
    this.transactionCardRecycler = transactionCardRecycler;
    this.transactionTitle = transactionTitle;
    this.viewHelper = viewHelper;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FridgeDetailsTransactionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FridgeDetailsTransactionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is forced off and done by addView below, so attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.fridge_details_transaction, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FridgeDetailsTransactionBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks to the error path with id still naming the view that was not found.
    missingId: {
      // The lookups run in alphabetical field order, and the first missing id in that order is the
      // one reported.
      id = R.id.amount;
      TextView amount = ViewBindings.findChildViewById(rootView, id);
      if (amount == null) {
        break missingId;
      }

      id = R.id.amountCharged;
      TextView amountCharged = ViewBindings.findChildViewById(rootView, id);
      if (amountCharged == null) {
        break missingId;
      }

      id = R.id.buttonViewHelper;
      // No type narrowing happens on this assignment, so only whether the view exists is checked.
      View buttonViewHelper = ViewBindings.findChildViewById(rootView, id);
      if (buttonViewHelper == null) {
        break missingId;
      }

      id = R.id.cardButton;
      Button cardButton = ViewBindings.findChildViewById(rootView, id);
      if (cardButton == null) {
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

      id = R.id.receiveTime;
      TextView receiveTime = ViewBindings.findChildViewById(rootView, id);
      if (receiveTime == null) {
        break missingId;
      }

      id = R.id.supportIcon;
      ImageView supportIcon = ViewBindings.findChildViewById(rootView, id);
      if (supportIcon == null) {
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

      id = R.id.transactionCardRecycler;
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

      // The root must itself be a LinearLayout, or this cast throws ClassCastException.
      return new FridgeDetailsTransactionBinding((LinearLayout) rootView, amount, amountCharged, buttonViewHelper, cardButton, infoNoProductBody, infoNoProductLight, itemMessage, method, purchasesList, receiveTime, supportIcon, timestamp, toolbar, toolbarTitleTxt, transactionCardRecycler, transactionTitle, viewHelper);
    }
    // Traced case: if toolbar is missing, the twelve lookups before it have succeeded, the message
    // names toolbar, and the last four lookups are skipped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
