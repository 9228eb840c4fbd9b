// Stand-in for the HtmlTextView library's view (org.sufficientlysecure:html-textview, not served
// by Maven Central): a TextView that renders HTML with Html.fromHtml and hands link taps to an
// OnClickATagListener.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class HtmlTextView extends TextView {

    private OnClickATagListener onClickATagListener;

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnClickATagListener(OnClickATagListener listener) {
        onClickATagListener = listener;
    }

    public void setHtml(String html, Html.ImageGetter imageGetter) {
        Spanned spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(link);
            int end = text.getSpanEnd(link);
            final String spannedText = text.subSequence(start, end).toString();
            text.setSpan(new URLSpan(link.getURL()) {
                @Override
                public void onClick(View widget) {
                    if (onClickATagListener == null || !onClickATagListener.onClick(widget, spannedText, getURL())) {
                        super.onClick(widget);
                    }
                }
            }, start, end, text.getSpanFlags(link));
            text.removeSpan(link);
        }
        setText(text);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
