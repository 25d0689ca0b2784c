/*
 * Collects typed references to the thirty-three named views of a screen whose root is a
 * NestedScrollView, so screen code can reach them without repeated id lookups. inflate creates the
 * tree and always hands it to bind. bind resolves every child by id, one after another, and builds
 * the binding only when all of them are present. The first absent id ends the search and raises a
 * NullPointerException naming that resource. A layout edit that drops or renames any of these ids
 * therefore breaks this screen as soon as it is inflated.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.renrafen.vending.R;

/**
 * View references for the home tab (home_page_fragment): wallet header, credit, adapter alerts,
 * connect button, free vend and promo cards, services banner.
 */
public final class HomePageFragmentBinding implements ViewBinding {
  /**
   * Root of the inflated tree; the cast in bind requires the layout's top view to be a
   * NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * The public final fields are assigned once in the constructor. The binding keeps these
   * references but does not follow later changes, such as views removed from the tree.
   */
  @NonNull
  public final TextView bleAlert;

  @NonNull
  public final ImageView chooseWallet;

  @NonNull
  public final ImageView chooseWalletWhenText;

  /**
   * Held as Button, so the view with this id must be a Button or a subclass; another type fails
   * with ClassCastException in bind.
   */
  @NonNull
  public final Button connectBtn;

  @NonNull
  public final TextView creditAmount;

  @NonNull
  public final TextView creditCurrency;

  @NonNull
  public final ImageView creditCurrencyImg;

  @NonNull
  public final LinearLayout deletionContainer;

  @NonNull
  public final TextView deletionText;

  @NonNull
  public final TextView discountAmount;

  @NonNull
  public final ImageView discountButton;

  @NonNull
  public final LinearLayout discountContainter;

  @NonNull
  public final FrameLayout discountNumber;

  @NonNull
  public final MaterialCardView discountsCard;

  @NonNull
  public final ImageView freeVendButton;

  @NonNull
  public final MaterialCardView freeVendCard;

  @NonNull
  public final LinearLayout freeVendContainer;

  @NonNull
  public final FrameLayout freeVendNumber;

  @NonNull
  public final TextView gpsAlert;

  @NonNull
  public final TextView itemAmount;

  @NonNull
  public final ImageView mainAppImage;

  @NonNull
  public final TextView mainAppTitle;

  @NonNull
  public final TextView nfcAlert;

  @NonNull
  public final ImageView notificationIcon;

  @NonNull
  public final ImageView patternBg;

  @NonNull
  public final LinearLayout periphContainer;

  @NonNull
  public final LinearLayout qrCodeContainer;

  @NonNull
  public final LinearLayout rechargeContainer;

  @NonNull
  public final TextView rechargeText;

  @NonNull
  public final RecyclerView servicesBanner;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final ImageView vmImage;

  @NonNull
  public final ImageView walletImage;

  /**
   * Private: instances come only from bind, which has already checked every argument for null.
   */
  private HomePageFragmentBinding(@NonNull NestedScrollView rootView, @NonNull TextView bleAlert,
      @NonNull ImageView chooseWallet, @NonNull ImageView chooseWalletWhenText,
      @NonNull Button connectBtn, @NonNull TextView creditAmount, @NonNull TextView creditCurrency,
      @NonNull ImageView creditCurrencyImg, @NonNull LinearLayout deletionContainer,
      @NonNull TextView deletionText, @NonNull TextView discountAmount,
      @NonNull ImageView discountButton, @NonNull LinearLayout discountContainter,
      @NonNull FrameLayout discountNumber, @NonNull MaterialCardView discountsCard,
      @NonNull ImageView freeVendButton, @NonNull MaterialCardView freeVendCard,
      @NonNull LinearLayout freeVendContainer, @NonNull FrameLayout freeVendNumber,
      @NonNull TextView gpsAlert, @NonNull TextView itemAmount, @NonNull ImageView mainAppImage,
      @NonNull TextView mainAppTitle, @NonNull TextView nfcAlert,
      @NonNull ImageView notificationIcon, @NonNull ImageView patternBg,
      @NonNull LinearLayout periphContainer, @NonNull LinearLayout qrCodeContainer,
      @NonNull LinearLayout rechargeContainer, @NonNull TextView rechargeText,
      @NonNull RecyclerView servicesBanner, @NonNull TextView subtitleText,
      @NonNull ImageView vmImage, @NonNull ImageView walletImage) {
    this.rootView = rootView;
    this.bleAlert = bleAlert;
    this.chooseWallet = chooseWallet;
    this.chooseWalletWhenText = chooseWalletWhenText;
    this.connectBtn = connectBtn;
    this.creditAmount = creditAmount;
    this.creditCurrency = creditCurrency;
    this.creditCurrencyImg = creditCurrencyImg;
    this.deletionContainer = deletionContainer;
    this.deletionText = deletionText;
    this.discountAmount = discountAmount;
    this.discountButton = discountButton;
    this.discountContainter = discountContainter;
    this.discountNumber = discountNumber;
    this.discountsCard = discountsCard;
    this.freeVendButton = freeVendButton;
    this.freeVendCard = freeVendCard;
    this.freeVendContainer = freeVendContainer;
    this.freeVendNumber = freeVendNumber;
    this.gpsAlert = gpsAlert;
    this.itemAmount = itemAmount;
    this.mainAppImage = mainAppImage;
    this.mainAppTitle = mainAppTitle;
    this.nfcAlert = nfcAlert;
    this.notificationIcon = notificationIcon;
    this.patternBg = patternBg;
    this.periphContainer = periphContainer;
    this.qrCodeContainer = qrCodeContainer;
    this.rechargeContainer = rechargeContainer;
    this.rechargeText = rechargeText;
    this.servicesBanner = servicesBanner;
    this.subtitleText = subtitleText;
    this.vmImage = vmImage;
    this.walletImage = walletImage;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    // Returns the scroll view itself; the content it scrolls is reached through the child fields,
    // not through this root.
    return rootView;
  }

  @NonNull
  public static HomePageFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-derived layout params and stays unattached until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomePageFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so it returns the scroll view itself rather than the parent.
    // Attachment, when requested, is done by the addView below and then needs a non-null parent,
    // or a NullPointerException is thrown.
    View root = inflater.inflate(R.layout.home_page_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomePageFragmentBinding bind(@NonNull View rootView) {
    // id is reassigned before each of the thirty-three lookups, so a break reports the exact view
    // that was missing.
    int id;
    // The labelled block lets any failed lookup jump straight to the error code after it, skipping
    // the remaining lookups and the constructor.
    missingId: {
      id = R.id.bleAlert;
      // Lookups run in the order written here, and that order decides which view is reported when
      // several are absent. With both gpsAlert and walletImage absent, only gpsAlert is named.
      TextView bleAlert = ViewBindings.findChildViewById(rootView, id);
      if (bleAlert == null) {
        break missingId;
      }

      id = R.id.chooseWallet;
      ImageView chooseWallet = ViewBindings.findChildViewById(rootView, id);
      if (chooseWallet == null) {
        break missingId;
      }

      id = R.id.chooseWalletWhenText;
      ImageView chooseWalletWhenText = ViewBindings.findChildViewById(rootView, id);
      if (chooseWalletWhenText == null) {
        break missingId;
      }

      id = R.id.connectBtn;
      // findChildViewById is generic, so the result is cast to Button at this assignment. A view
      // of another type under this id throws ClassCastException, not the missing-view error.
      Button connectBtn = ViewBindings.findChildViewById(rootView, id);
      if (connectBtn == null) {
        break missingId;
      }

      id = R.id.creditAmount;
      TextView creditAmount = ViewBindings.findChildViewById(rootView, id);
      if (creditAmount == null) {
        break missingId;
      }

      id = R.id.creditCurrency;
      TextView creditCurrency = ViewBindings.findChildViewById(rootView, id);
      if (creditCurrency == null) {
        break missingId;
      }

      id = R.id.creditCurrencyImg;
      ImageView creditCurrencyImg = ViewBindings.findChildViewById(rootView, id);
      if (creditCurrencyImg == null) {
        break missingId;
      }

      id = R.id.deletionContainer;
      // Containers are looked up like leaf views; the cast to LinearLayout fails if the layout
      // uses another ViewGroup type under this id.
      LinearLayout deletionContainer = ViewBindings.findChildViewById(rootView, id);
      if (deletionContainer == null) {
        break missingId;
      }

      id = R.id.deletionText;
      TextView deletionText = ViewBindings.findChildViewById(rootView, id);
      if (deletionText == null) {
        break missingId;
      }

      id = R.id.discountAmount;
      TextView discountAmount = ViewBindings.findChildViewById(rootView, id);
      if (discountAmount == null) {
        break missingId;
      }

      id = R.id.discountButton;
      ImageView discountButton = ViewBindings.findChildViewById(rootView, id);
      if (discountButton == null) {
        break missingId;
      }

      id = R.id.discountContainter;
      LinearLayout discountContainter = ViewBindings.findChildViewById(rootView, id);
      if (discountContainter == null) {
        break missingId;
      }

      id = R.id.discountNumber;
      // Held as FrameLayout, so the view with this id must be a FrameLayout or a subclass;
      // freeVendNumber below follows the same rule.
      FrameLayout discountNumber = ViewBindings.findChildViewById(rootView, id);
      if (discountNumber == null) {
        break missingId;
      }

      id = R.id.discountsCard;
      // The cast requires a MaterialCardView, so a plain CardView under this id would throw
      // ClassCastException even though the lookup finds it.
      MaterialCardView discountsCard = ViewBindings.findChildViewById(rootView, id);
      if (discountsCard == null) {
        break missingId;
      }

      id = R.id.freeVendButton;
      ImageView freeVendButton = ViewBindings.findChildViewById(rootView, id);
      if (freeVendButton == null) {
        break missingId;
      }

      id = R.id.freeVendCard;
      MaterialCardView freeVendCard = ViewBindings.findChildViewById(rootView, id);
      if (freeVendCard == null) {
        break missingId;
      }

      id = R.id.freeVendContainer;
      LinearLayout freeVendContainer = ViewBindings.findChildViewById(rootView, id);
      if (freeVendContainer == null) {
        break missingId;
      }

      id = R.id.freeVendNumber;
      FrameLayout freeVendNumber = ViewBindings.findChildViewById(rootView, id);
      if (freeVendNumber == null) {
        break missingId;
      }

      id = R.id.gpsAlert;
      TextView gpsAlert = ViewBindings.findChildViewById(rootView, id);
      if (gpsAlert == null) {
        break missingId;
      }

      id = R.id.itemAmount;
      TextView itemAmount = ViewBindings.findChildViewById(rootView, id);
      if (itemAmount == null) {
        break missingId;
      }

      id = R.id.mainAppImage;
      ImageView mainAppImage = ViewBindings.findChildViewById(rootView, id);
      if (mainAppImage == null) {
        break missingId;
      }

      id = R.id.mainAppTitle;
      TextView mainAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (mainAppTitle == null) {
        break missingId;
      }

      id = R.id.nfcAlert;
      TextView nfcAlert = ViewBindings.findChildViewById(rootView, id);
      if (nfcAlert == null) {
        break missingId;
      }

      id = R.id.notificationIcon;
      ImageView notificationIcon = ViewBindings.findChildViewById(rootView, id);
      if (notificationIcon == null) {
        break missingId;
      }

      id = R.id.patternBg;
      ImageView patternBg = ViewBindings.findChildViewById(rootView, id);
      if (patternBg == null) {
        break missingId;
      }

      id = R.id.periphContainer;
      LinearLayout periphContainer = ViewBindings.findChildViewById(rootView, id);
      if (periphContainer == null) {
        break missingId;
      }

      id = R.id.qrCodeContainer;
      LinearLayout qrCodeContainer = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeContainer == null) {
        break missingId;
      }

      id = R.id.rechargeContainer;
      LinearLayout rechargeContainer = ViewBindings.findChildViewById(rootView, id);
      if (rechargeContainer == null) {
        break missingId;
      }

      id = R.id.rechargeText;
      TextView rechargeText = ViewBindings.findChildViewById(rootView, id);
      if (rechargeText == null) {
        break missingId;
      }

      id = R.id.servicesBanner;
      // Found like any other child; nothing here sets an adapter or layout manager, and a
      // RecyclerView shows no items until the using code supplies both.
      RecyclerView servicesBanner = ViewBindings.findChildViewById(rootView, id);
      if (servicesBanner == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.vmImage;
      ImageView vmImage = ViewBindings.findChildViewById(rootView, id);
      if (vmImage == null) {
        break missingId;
      }

      id = R.id.walletImage;
      // Last lookup: once it succeeds, every required view has been found and control falls
      // through to the constructor call.
      ImageView walletImage = ViewBindings.findChildViewById(rootView, id);
      if (walletImage == null) {
        break missingId;
      }

      // Every reference is non-null at this point. The argument order must match the constructor's
      // parameter list exactly, because many parameters share a type and a swap would compile but
      // wire the wrong views.
      return new HomePageFragmentBinding((NestedScrollView) rootView, bleAlert, chooseWallet,
          chooseWalletWhenText, connectBtn, creditAmount, creditCurrency, creditCurrencyImg,
          deletionContainer, deletionText, discountAmount, discountButton, discountContainter,
          discountNumber, discountsCard, freeVendButton, freeVendCard, freeVendContainer,
          freeVendNumber, gpsAlert, itemAmount, mainAppImage, mainAppTitle, nfcAlert,
          notificationIcon, patternBg, periphContainer, qrCodeContainer, rechargeContainer,
          rechargeText, servicesBanner, subtitleText, vmImage, walletImage);
    }
    // Reached only by a break. getResourceName converts the failed id to its full resource name;
    // for example, it names rechargeText if every lookup before it succeeded and that one returned
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
