/*
 * Gives typed access to the views of the fragment_fridge_incorrect_charge_product_list layout.
 * These are a toolbar, a scroll container, several LinearLayout sections, a RecyclerView of detail
 * cards, note-related texts with an EditText, and a send button. inflate builds the tree and
 * passes its root to bind. bind looks up all eleven children by id in a fixed order and either
 * returns the binding or throws on the first missing one. Callers then reach the views only
 * through the public final fields.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for the fridge report (fragment_fridge_incorrect_charge_product_list).
 */
public final class FragmentFridgeIncorrectChargeProductListBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the view bind received, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as LinearLayout. Code using it gets LinearLayout methods only.
   */
  @NonNull
  public final LinearLayout constraintLayout4;

  /**
   * bind only locates this RecyclerView. No adapter or layout manager is set here.
   */
  @NonNull
  public final RecyclerView detailCardRecycler;

  @NonNull
  public final LinearLayout detailLayout;

  /**
   * A plain TextView that the binding does not tie to valueNote. Any link between it and the
   * note's length has to be kept by the code using the binding.
   */
  @NonNull
  public final TextView maxCharTv;

  @NonNull
  public final TextView noteText;

  /**
   * Found by id under rootView like the other fields, so it is not the root itself. getRoot still
   * returns the outer LinearLayout.
   */
  @NonNull
  public final ScrollView scrollContainer;

  @NonNull
  public final Button sendReportBtn;

  @NonNull
  public final TextView thanksForReportSubtitle;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout transactionLayout;

  @NonNull
  public final EditText valueNote;

  /**
   * Private, so each instance comes from bind with all eleven views already found non-null.
   * Several parameters share a type, so argument order must match the call in bind.
   */
  private FragmentFridgeIncorrectChargeProductListBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout constraintLayout4,
      @NonNull RecyclerView detailCardRecycler,
      @NonNull LinearLayout detailLayout,
      @NonNull TextView maxCharTv,
      @NonNull TextView noteText,
      @NonNull ScrollView scrollContainer,
      @NonNull Button sendReportBtn,
      @NonNull TextView thanksForReportSubtitle,
      @NonNull Toolbar toolbar,
      @NonNull LinearLayout transactionLayout,
      @NonNull EditText valueNote) {
    this.rootView = rootView;
    this.constraintLayout4 = constraintLayout4;
    this.detailCardRecycler = detailCardRecycler;
    this.detailLayout = detailLayout;
    this.maxCharTv = maxCharTv;
    this.noteText = noteText;
    this.scrollContainer = scrollContainer;
    this.sendReportBtn = sendReportBtn;
    this.thanksForReportSubtitle = thanksForReportSubtitle;
    this.toolbar = toolbar;
    this.transactionLayout = transactionLayout;
    this.valueNote = valueNote;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFridgeIncorrectChargeProductListBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root carries no container layout params until the caller
    // adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFridgeIncorrectChargeProductListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, and attaching is done below only when requested. If
    // attachToParent is true and parent is null, parent.addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_fridge_incorrect_charge_product_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFridgeIncorrectChargeProductListBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up, so after a break it points at the view that was not found.
    int id;
    // A null lookup breaks out of this block and skips all later checks. If detailLayout and
    // valueNote are both absent, the exception names detailLayout.
    missingId: {
      id = R.id.constraintLayout4;
      LinearLayout constraintLayout4 = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout4 == null) {
        break missingId;
      }

      id = R.id.detailCardRecycler;
      RecyclerView detailCardRecycler = ViewBindings.findChildViewById(rootView, id);
      if (detailCardRecycler == null) {
        break missingId;
      }

      id = R.id.detailLayout;
      LinearLayout detailLayout = ViewBindings.findChildViewById(rootView, id);
      if (detailLayout == null) {
        break missingId;
      }

      id = R.id.maxCharTv;
      TextView maxCharTv = ViewBindings.findChildViewById(rootView, id);
      if (maxCharTv == null) {
        break missingId;
      }

      id = R.id.noteText;
      TextView noteText = ViewBindings.findChildViewById(rootView, id);
      if (noteText == null) {
        break missingId;
      }

      id = R.id.scrollContainer;
      ScrollView scrollContainer = ViewBindings.findChildViewById(rootView, id);
      if (scrollContainer == null) {
        break missingId;
      }

      id = R.id.sendReportBtn;
      Button sendReportBtn = ViewBindings.findChildViewById(rootView, id);
      if (sendReportBtn == null) {
        break missingId;
      }

      id = R.id.thanksForReportSubtitle;
      TextView thanksForReportSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (thanksForReportSubtitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.transactionLayout;
      LinearLayout transactionLayout = ViewBindings.findChildViewById(rootView, id);
      if (transactionLayout == null) {
        break missingId;
      }

      id = R.id.valueNote;
      EditText valueNote = ViewBindings.findChildViewById(rootView, id);
      if (valueNote == null) {
        break missingId;
      }

      // Reached only after all eleven lookups succeed. The cast throws ClassCastException if
      // rootView is not a LinearLayout.
      return new FragmentFridgeIncorrectChargeProductListBinding((LinearLayout) rootView, constraintLayout4, detailCardRecycler, detailLayout, maxCharTv, noteText, scrollContainer, sendReportBtn, thanksForReportSubtitle, toolbar, transactionLayout, valueNote);
    }
    // Converts the failing id to its full resource name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
