// Stand-in for the HtmlTextView library's link listener (org.sufficientlysecure:html-textview,
// not served by Maven Central).
package org.sufficientlysecure.htmltextview;

import android.view.View;

public interface OnClickATagListener {

    /**
     * Called when a link in the HTML is tapped.
     *
     * @return true when handled; false lets the view open the href itself.
     */
    boolean onClick(View widget, String spannedText, String href);
}
