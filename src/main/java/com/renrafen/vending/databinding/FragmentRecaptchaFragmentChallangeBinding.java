/*
 * Gives typed access to the toolbar, the web view and the progress bar of the reCAPTCHA challenge
 * layout, whose root is a FrameLayout. inflate builds the tree and hands it to bind, which checks
 * the ids in that order and throws on the first one absent, so a binding always holds all three
 * views.
 */
package com.renrafen.vending.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrafen.vending.R;

/**
 * View references for the reCAPTCHA challenge page (fragment_recaptcha_fragment_challange): toolbar, web view and progress.
 */
public final class FragmentRecaptchaFragmentChallangeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only holds the reference; nothing here loads content into it or changes its settings.
   */
  @NonNull
  public final WebView webView;

  @NonNull
  public final ProgressBar progress;

  private FragmentRecaptchaFragmentChallangeBinding(@NonNull FrameLayout rootView, @NonNull Toolbar toolbar, @NonNull WebView webView, @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.webView = webView;
    this.progress = progress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRecaptchaFragmentChallangeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecaptchaFragmentChallangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is forced off here and done by the addView below, so attachToParent true needs a
    // non-null parent; a parent given with false only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_recaptcha_fragment_challange, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecaptchaFragmentChallangeBinding bind(@NonNull View rootView) {
    int id;
    // Traced case: if the toolbar is found but the webView is not, id is left as R.id.webView, the
    // message names webView, and the progress lookup is skipped.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // The root must itself be a FrameLayout, or this cast throws ClassCastException.
      return new FragmentRecaptchaFragmentChallangeBinding((FrameLayout) rootView, toolbar, webView, progress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
