/*
 * Wraps the support_fragment layout, rooted in a ScrollView, in one object holding typed
 * references to its twenty-three views. These are three image-and-name cards, the separators, the
 * report, history and profile-deletion entries, and their texts. inflate creates the tree and
 * passes the root to bind, which fetches each id in turn and builds the object through the private
 * constructor only when all are found. A missing id is turned into a NullPointerException carrying
 * its resource name, and a root that is not a ScrollView fails the final cast.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for the support tab (support_fragment): the topic cards, FAQ, report, support
 * request history and profile deletion entries.
 */
public final class SupportFragmentBinding implements ViewBinding {
  /**
   * Returned by getRoot as a ScrollView, the type that bind casts the root to.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Held as plain Views, as are the other two separators, so any view class under these ids passes
   * bind.
   */
  @NonNull
  public final View LineSeparator1;

  @NonNull
  public final View LineSeparator2;

  @NonNull
  public final View LineSeparator3;

  @NonNull
  public final TextView SearchCategoryText;

  /**
   * card1, card2 and card3 each come with an ImageView and a TextView of the same naming pattern,
   * and all nine are required.
   */
  @NonNull
  public final ConstraintLayout card1;

  @NonNull
  public final ImageView card1image;

  @NonNull
  public final TextView card1name;

  @NonNull
  public final ConstraintLayout card2;

  @NonNull
  public final ImageView card2image;

  @NonNull
  public final TextView card2name;

  @NonNull
  public final ConstraintLayout card3;

  @NonNull
  public final ImageView card3image;

  @NonNull
  public final TextView card3name;

  @NonNull
  public final LinearLayout deleteProfileCard;

  @NonNull
  public final TextView deleteProfileSubtitle;

  /**
   * Declared as TextView, so the layout must give this id a TextView or a subclass; a ViewGroup
   * here would fail the cast in bind.
   */
  @NonNull
  public final TextView faqContainer;

  /**
   * A ComposeView, like historyCard's counterparts in the other bindings, whose Compose content is
   * not set in this class.
   */
  @NonNull
  public final ComposeView historyCard;

  @NonNull
  public final LinearLayout reportCard;

  @NonNull
  public final ImageView reportImageCard;

  @NonNull
  public final TextView reportName;

  @NonNull
  public final TextView reportSubName;

  @NonNull
  public final LinearLayout supportHistoryContainer;

  @NonNull
  public final TextView tutorialAllArgumentsContainer;

  /**
   * Private constructor. bind calls it only after all twenty-three lookups have returned non-null
   * views, which is what makes every field safe to dereference without checks.
   */
  private SupportFragmentBinding(@NonNull ScrollView rootView,
      @NonNull View LineSeparator1,
      @NonNull View LineSeparator2,
      @NonNull View LineSeparator3,
      @NonNull TextView SearchCategoryText,
      @NonNull ConstraintLayout card1,
      @NonNull ImageView card1image,
      @NonNull TextView card1name,
      @NonNull ConstraintLayout card2,
      @NonNull ImageView card2image,
      @NonNull TextView card2name,
      @NonNull ConstraintLayout card3,
      @NonNull ImageView card3image,
      @NonNull TextView card3name,
      @NonNull LinearLayout deleteProfileCard,
      @NonNull TextView deleteProfileSubtitle,
      @NonNull TextView faqContainer,
      @NonNull ComposeView historyCard,
      @NonNull LinearLayout reportCard,
      @NonNull ImageView reportImageCard,
      @NonNull TextView reportName,
      @NonNull TextView reportSubName,
      @NonNull LinearLayout supportHistoryContainer,
      @NonNull TextView tutorialAllArgumentsContainer) {
    this.rootView = rootView;
    this.LineSeparator1 = LineSeparator1;
    this.LineSeparator2 = LineSeparator2;
    this.LineSeparator3 = LineSeparator3;
    this.SearchCategoryText = SearchCategoryText;
    this.card1 = card1;
    this.card1image = card1image;
    this.card1name = card1name;
    this.card2 = card2;
    this.card2image = card2image;
    this.card2name = card2name;
    this.card3 = card3;
    this.card3image = card3image;
    this.card3name = card3name;
    this.deleteProfileCard = deleteProfileCard;
    this.deleteProfileSubtitle = deleteProfileSubtitle;
    this.faqContainer = faqContainer;
    this.historyCard = historyCard;
    this.reportCard = reportCard;
    this.reportImageCard = reportImageCard;
    this.reportName = reportName;
    this.reportSubName = reportSubName;
    this.supportHistoryContainer = supportHistoryContainer;
    this.tutorialAllArgumentsContainer = tutorialAllArgumentsContainer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SupportFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SupportFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so root is the ScrollView itself, not the parent. The
    // parent is consulted only for layout params.
    View root = inflater.inflate(R.layout.support_fragment, parent, false);
    // With attachToParent true the parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SupportFragmentBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets every failed lookup jump to one shared error path, with id left at
    // the view being sought. Lookups follow the order below, so if card2image and card3 are both
    // missing, card2image is the one reported.
    missingId: {
      id = R.id.LineSeparator1;
      // Lookups start from the root, so views nested inside other children, such as card1image
      // inside card1, are found the same way as direct children.
      View LineSeparator1 = ViewBindings.findChildViewById(rootView, id);
      if (LineSeparator1 == null) {
        break missingId;
      }

      id = R.id.LineSeparator2;
      View LineSeparator2 = ViewBindings.findChildViewById(rootView, id);
      if (LineSeparator2 == null) {
        break missingId;
      }

      id = R.id.LineSeparator3;
      View LineSeparator3 = ViewBindings.findChildViewById(rootView, id);
      if (LineSeparator3 == null) {
        break missingId;
      }

      id = R.id.SearchCategoryText;
      TextView SearchCategoryText = ViewBindings.findChildViewById(rootView, id);
      if (SearchCategoryText == null) {
        break missingId;
      }

      id = R.id.card1;
      // findChildViewById returns a generic type that is cast to ConstraintLayout on assignment.
      // Another view class under card1 throws ClassCastException here, not the missing-id message.
      ConstraintLayout card1 = ViewBindings.findChildViewById(rootView, id);
      if (card1 == null) {
        break missingId;
      }

      id = R.id.card1image;
      ImageView card1image = ViewBindings.findChildViewById(rootView, id);
      if (card1image == null) {
        break missingId;
      }

      id = R.id.card1name;
      TextView card1name = ViewBindings.findChildViewById(rootView, id);
      if (card1name == null) {
        break missingId;
      }

      id = R.id.card2;
      ConstraintLayout card2 = ViewBindings.findChildViewById(rootView, id);
      if (card2 == null) {
        break missingId;
      }

      id = R.id.card2image;
      ImageView card2image = ViewBindings.findChildViewById(rootView, id);
      if (card2image == null) {
        break missingId;
      }

      id = R.id.card2name;
      TextView card2name = ViewBindings.findChildViewById(rootView, id);
      if (card2name == null) {
        break missingId;
      }

      id = R.id.card3;
      ConstraintLayout card3 = ViewBindings.findChildViewById(rootView, id);
      if (card3 == null) {
        break missingId;
      }

      id = R.id.card3image;
      ImageView card3image = ViewBindings.findChildViewById(rootView, id);
      if (card3image == null) {
        break missingId;
      }

      id = R.id.card3name;
      TextView card3name = ViewBindings.findChildViewById(rootView, id);
      if (card3name == null) {
        break missingId;
      }

      id = R.id.deleteProfileCard;
      LinearLayout deleteProfileCard = ViewBindings.findChildViewById(rootView, id);
      if (deleteProfileCard == null) {
        break missingId;
      }

      id = R.id.deleteProfileSubtitle;
      TextView deleteProfileSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (deleteProfileSubtitle == null) {
        break missingId;
      }

      id = R.id.faqContainer;
      TextView faqContainer = ViewBindings.findChildViewById(rootView, id);
      if (faqContainer == null) {
        break missingId;
      }

      id = R.id.historyCard;
      // Cast to ComposeView on assignment, so the layout must declare a ComposeView under
      // historyCard.
      ComposeView historyCard = ViewBindings.findChildViewById(rootView, id);
      if (historyCard == null) {
        break missingId;
      }

      id = R.id.reportCard;
      LinearLayout reportCard = ViewBindings.findChildViewById(rootView, id);
      if (reportCard == null) {
        break missingId;
      }

      id = R.id.reportImageCard;
      ImageView reportImageCard = ViewBindings.findChildViewById(rootView, id);
      if (reportImageCard == null) {
        break missingId;
      }

      id = R.id.reportName;
      TextView reportName = ViewBindings.findChildViewById(rootView, id);
      if (reportName == null) {
        break missingId;
      }

      id = R.id.reportSubName;
      TextView reportSubName = ViewBindings.findChildViewById(rootView, id);
      if (reportSubName == null) {
        break missingId;
      }

      id = R.id.supportHistoryContainer;
      LinearLayout supportHistoryContainer = ViewBindings.findChildViewById(rootView, id);
      if (supportHistoryContainer == null) {
        break missingId;
      }

      id = R.id.tutorialAllArgumentsContainer;
      TextView tutorialAllArgumentsContainer = ViewBindings.findChildViewById(rootView, id);
      if (tutorialAllArgumentsContainer == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if bind is given a view that is not a ScrollView.
      return new SupportFragmentBinding((ScrollView) rootView, LineSeparator1, LineSeparator2, LineSeparator3, SearchCategoryText, card1, card1image, card1name, card2, card2image, card2name, card3, card3image, card3name, deleteProfileCard, deleteProfileSubtitle, faqContainer, historyCard, reportCard, reportImageCard, reportName, reportSubName, supportHistoryContainer, tutorialAllArgumentsContainer);
    }
    // Only reached after a break. getResourceName renders the id as package:type/entry, so a
    // missing faqContainer gives a message ending in id/faqContainer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
