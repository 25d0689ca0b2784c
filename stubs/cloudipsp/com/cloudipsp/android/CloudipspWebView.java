/* Stand-in for the Cloudipsp SDK's 3-D Secure web view (see Cloudipsp): the stand-in's gateway sends no page to show. */
package com.cloudipsp.android;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CloudipspWebView extends WebView {
    public CloudipspWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
