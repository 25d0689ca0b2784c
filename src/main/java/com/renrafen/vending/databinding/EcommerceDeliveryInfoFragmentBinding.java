/*
 * Gives typed access to the views of the ecommerce_delivery_info_fragment layout. These are a
 * toolbar, name and surname inputs, a phone row and delivery address, postal code, city and
 * country inputs. Then come a checkbox image with its label, a billing container, a parallel set
 * of billing phone and address inputs, and a continue button. inflate builds the view tree and
 * hands its root to bind. bind looks up all twenty-nine children by id in declaration order and
 * either returns a binding holding them or throws on the first one absent. The binding keeps no
 * state beyond these references.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
 * View references for the delivery step of online ordering (ecommerce_delivery_info_fragment).
 */
public final class EcommerceDeliveryInfoFragmentBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the same view bind was given, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final EditText nameEdt;

  @NonNull
  public final EditText surnameEdit;

  /**
   * Typed as TextView rather than ImageView, so code using it works through TextView methods.
   * flagBillingImg in the billing row has the same type.
   */
  @NonNull
  public final TextView flagImg;

  @NonNull
  public final TextView prefixTxt;

  @NonNull
  public final EditText phoneNumberEdt;

  @NonNull
  public final EditText deliveryAddressEdit;

  /**
   * Each address-related EditText is followed, in field, constructor and lookup order, by a
   * ComposeView. The binding only holds these ComposeViews and sets no content on them.
   */
  @NonNull
  public final ComposeView deliveryAddressMenu;

  @NonNull
  public final EditText postCodeEdit;

  @NonNull
  public final ComposeView deliveryPostalCodeMenu;

  @NonNull
  public final EditText cityEdit;

  @NonNull
  public final ComposeView deliveryCityMenu;

  @NonNull
  public final EditText countryEdit;

  @NonNull
  public final ComposeView deliveryCountryMenu;

  /**
   * A plain ImageView, not a CheckBox, so it has no checked state of its own. Any toggling has to
   * be done by the code that uses the binding.
   */
  @NonNull
  public final ImageView checkBoxButton;

  @NonNull
  public final TextView checkBoxLabel;

  /**
   * Kept as its own field apart from the billing inputs. Those inputs are still found by searching
   * from rootView, not from this container.
   */
  @NonNull
  public final LinearLayout billingContainer;

  /**
   * The billing fields from here to billingCountryMenu mirror the delivery fields above in type
   * and order: flag, prefix and phone, then address, postal code, city and country, each followed
   * by its ComposeView.
   */
  @NonNull
  public final TextView flagBillingImg;

  @NonNull
  public final TextView prefixBillingTxt;

  @NonNull
  public final EditText phoneNumberBillingEdt;

  @NonNull
  public final EditText billingDeliveryAddressEdit;

  @NonNull
  public final ComposeView billingAddressMenu;

  @NonNull
  public final EditText billingPostCodeEdit;

  @NonNull
  public final ComposeView billingPostalCodeMenu;

  @NonNull
  public final EditText billingCityEdit;

  @NonNull
  public final ComposeView billingCityMenu;

  @NonNull
  public final EditText billingCountryEdit;

  @NonNull
  public final ComposeView billingCountryMenu;

  @NonNull
  public final Button continueBtn;

  /**
   * Private, so instances come only from bind, with all twenty-nine views already found non-null.
   * The parameter order must match the call in bind exactly, because many neighbouring parameters
   * share a type. Swapping two EditTexts would compile but bind the wrong views.
   */
  private EcommerceDeliveryInfoFragmentBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull EditText nameEdt, @NonNull EditText surnameEdit, @NonNull TextView flagImg, @NonNull TextView prefixTxt, @NonNull EditText phoneNumberEdt, @NonNull EditText deliveryAddressEdit, @NonNull ComposeView deliveryAddressMenu, @NonNull EditText postCodeEdit, @NonNull ComposeView deliveryPostalCodeMenu, @NonNull EditText cityEdit, @NonNull ComposeView deliveryCityMenu, @NonNull EditText countryEdit, @NonNull ComposeView deliveryCountryMenu, @NonNull ImageView checkBoxButton, @NonNull TextView checkBoxLabel, @NonNull LinearLayout billingContainer, @NonNull TextView flagBillingImg, @NonNull TextView prefixBillingTxt, @NonNull EditText phoneNumberBillingEdt, @NonNull EditText billingDeliveryAddressEdit, @NonNull ComposeView billingAddressMenu, @NonNull EditText billingPostCodeEdit, @NonNull ComposeView billingPostalCodeMenu, @NonNull EditText billingCityEdit, @NonNull ComposeView billingCityMenu, @NonNull EditText billingCountryEdit, @NonNull ComposeView billingCountryMenu, @NonNull Button continueBtn) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.nameEdt = nameEdt;
    this.surnameEdit = surnameEdit;
    this.flagImg = flagImg;
    this.prefixTxt = prefixTxt;
    this.phoneNumberEdt = phoneNumberEdt;
    this.deliveryAddressEdit = deliveryAddressEdit;
    this.deliveryAddressMenu = deliveryAddressMenu;
    this.postCodeEdit = postCodeEdit;
    this.deliveryPostalCodeMenu = deliveryPostalCodeMenu;
    this.cityEdit = cityEdit;
    this.deliveryCityMenu = deliveryCityMenu;
    this.countryEdit = countryEdit;
    this.deliveryCountryMenu = deliveryCountryMenu;
    this.checkBoxButton = checkBoxButton;
    this.checkBoxLabel = checkBoxLabel;
    this.billingContainer = billingContainer;
    this.flagBillingImg = flagBillingImg;
    this.prefixBillingTxt = prefixBillingTxt;
    this.phoneNumberBillingEdt = phoneNumberBillingEdt;
    this.billingDeliveryAddressEdit = billingDeliveryAddressEdit;
    this.billingAddressMenu = billingAddressMenu;
    this.billingPostCodeEdit = billingPostCodeEdit;
    this.billingPostalCodeMenu = billingPostalCodeMenu;
    this.billingCityEdit = billingCityEdit;
    this.billingCityMenu = billingCityMenu;
    this.billingCountryEdit = billingCountryEdit;
    this.billingCountryMenu = billingCountryMenu;
    this.continueBtn = continueBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EcommerceDeliveryInfoFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root carries no container layout params until the caller
    // attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EcommerceDeliveryInfoFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; attaching happens on the next lines only when asked. Passing
    // parent still gives the root layout params from it. If attachToParent is true and parent is
    // null, parent.addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.ecommerce_delivery_info_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EcommerceDeliveryInfoFragmentBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up, so after a break it names the view that was not found.
    int id;
    // Each null result breaks out of this block and skips every later lookup. Only the first
    // missing view in this order is reported: if both cityEdit and continueBtn are absent, the
    // message names cityEdit.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.nameEdt;
      EditText nameEdt = ViewBindings.findChildViewById(rootView, id);
      if (nameEdt == null) {
        break missingId;
      }

      id = R.id.surnameEdit;
      EditText surnameEdit = ViewBindings.findChildViewById(rootView, id);
      if (surnameEdit == null) {
        break missingId;
      }

      id = R.id.flagImg;
      TextView flagImg = ViewBindings.findChildViewById(rootView, id);
      if (flagImg == null) {
        break missingId;
      }

      id = R.id.prefixTxt;
      TextView prefixTxt = ViewBindings.findChildViewById(rootView, id);
      if (prefixTxt == null) {
        break missingId;
      }

      id = R.id.phoneNumberEdt;
      EditText phoneNumberEdt = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumberEdt == null) {
        break missingId;
      }

      id = R.id.deliveryAddressEdit;
      EditText deliveryAddressEdit = ViewBindings.findChildViewById(rootView, id);
      if (deliveryAddressEdit == null) {
        break missingId;
      }

      id = R.id.deliveryAddressMenu;
      ComposeView deliveryAddressMenu = ViewBindings.findChildViewById(rootView, id);
      if (deliveryAddressMenu == null) {
        break missingId;
      }

      id = R.id.postCodeEdit;
      EditText postCodeEdit = ViewBindings.findChildViewById(rootView, id);
      if (postCodeEdit == null) {
        break missingId;
      }

      id = R.id.deliveryPostalCodeMenu;
      ComposeView deliveryPostalCodeMenu = ViewBindings.findChildViewById(rootView, id);
      if (deliveryPostalCodeMenu == null) {
        break missingId;
      }

      id = R.id.cityEdit;
      EditText cityEdit = ViewBindings.findChildViewById(rootView, id);
      if (cityEdit == null) {
        break missingId;
      }

      id = R.id.deliveryCityMenu;
      ComposeView deliveryCityMenu = ViewBindings.findChildViewById(rootView, id);
      if (deliveryCityMenu == null) {
        break missingId;
      }

      id = R.id.countryEdit;
      EditText countryEdit = ViewBindings.findChildViewById(rootView, id);
      if (countryEdit == null) {
        break missingId;
      }

      id = R.id.deliveryCountryMenu;
      ComposeView deliveryCountryMenu = ViewBindings.findChildViewById(rootView, id);
      if (deliveryCountryMenu == null) {
        break missingId;
      }

      // From here the lookups move past the delivery address inputs to the checkbox pair, then the
      // billing container and the billing inputs.
      id = R.id.checkBoxButton;
      ImageView checkBoxButton = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxButton == null) {
        break missingId;
      }

      id = R.id.checkBoxLabel;
      TextView checkBoxLabel = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxLabel == null) {
        break missingId;
      }

      id = R.id.billingContainer;
      LinearLayout billingContainer = ViewBindings.findChildViewById(rootView, id);
      if (billingContainer == null) {
        break missingId;
      }

      id = R.id.flagBillingImg;
      TextView flagBillingImg = ViewBindings.findChildViewById(rootView, id);
      if (flagBillingImg == null) {
        break missingId;
      }

      id = R.id.prefixBillingTxt;
      TextView prefixBillingTxt = ViewBindings.findChildViewById(rootView, id);
      if (prefixBillingTxt == null) {
        break missingId;
      }

      id = R.id.phoneNumberBillingEdt;
      EditText phoneNumberBillingEdt = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumberBillingEdt == null) {
        break missingId;
      }

      id = R.id.billingDeliveryAddressEdit;
      EditText billingDeliveryAddressEdit = ViewBindings.findChildViewById(rootView, id);
      if (billingDeliveryAddressEdit == null) {
        break missingId;
      }

      id = R.id.billingAddressMenu;
      ComposeView billingAddressMenu = ViewBindings.findChildViewById(rootView, id);
      if (billingAddressMenu == null) {
        break missingId;
      }

      id = R.id.billingPostCodeEdit;
      EditText billingPostCodeEdit = ViewBindings.findChildViewById(rootView, id);
      if (billingPostCodeEdit == null) {
        break missingId;
      }

      id = R.id.billingPostalCodeMenu;
      ComposeView billingPostalCodeMenu = ViewBindings.findChildViewById(rootView, id);
      if (billingPostalCodeMenu == null) {
        break missingId;
      }

      id = R.id.billingCityEdit;
      EditText billingCityEdit = ViewBindings.findChildViewById(rootView, id);
      if (billingCityEdit == null) {
        break missingId;
      }

      id = R.id.billingCityMenu;
      ComposeView billingCityMenu = ViewBindings.findChildViewById(rootView, id);
      if (billingCityMenu == null) {
        break missingId;
      }

      id = R.id.billingCountryEdit;
      EditText billingCountryEdit = ViewBindings.findChildViewById(rootView, id);
      if (billingCountryEdit == null) {
        break missingId;
      }

      id = R.id.billingCountryMenu;
      ComposeView billingCountryMenu = ViewBindings.findChildViewById(rootView, id);
      if (billingCountryMenu == null) {
        break missingId;
      }

      // Last of the twenty-nine lookups. Getting past it means every field can be set non-null.
      id = R.id.continueBtn;
      Button continueBtn = ViewBindings.findChildViewById(rootView, id);
      if (continueBtn == null) {
        break missingId;
      }

      // Reached only when no lookup failed. The cast throws ClassCastException if rootView is not
      // a LinearLayout.
      return new EcommerceDeliveryInfoFragmentBinding((LinearLayout) rootView, toolbar, nameEdt, surnameEdit, flagImg, prefixTxt, phoneNumberEdt, deliveryAddressEdit, deliveryAddressMenu, postCodeEdit, deliveryPostalCodeMenu, cityEdit, deliveryCityMenu, countryEdit, deliveryCountryMenu, checkBoxButton, checkBoxLabel, billingContainer, flagBillingImg, prefixBillingTxt, phoneNumberBillingEdt, billingDeliveryAddressEdit, billingAddressMenu, billingPostCodeEdit, billingPostalCodeMenu, billingCityEdit, billingCityMenu, billingCountryEdit, billingCountryMenu, continueBtn);
    }
    // Converts the failing id into its full resource name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
