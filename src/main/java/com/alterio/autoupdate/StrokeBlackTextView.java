/*
 * Draws text with a black outline by keeping a second TextView that has the same attributes and
 * strokes its glyphs 10 px wide. The outline view copies this view's text in onMeasure and
 * receives the same layout params, measure specs and bounds. onDraw paints it first and then the
 * normal fill on top, so the fill sits inside the outline.
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alterio.lovedance.commonlibrary.R;

public class StrokeBlackTextView extends TextView 
{
    /**
     * borderText is never added to a parent; this view measures, lays out and draws it by hand.
     */
    private TextView borderText = null;

    public StrokeBlackTextView(Context context) 
    {
        super(context);
        borderText = new TextView(context);
        init();
    }

    public StrokeBlackTextView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        borderText = new TextView(context, attrs);
        init();
    }

    public StrokeBlackTextView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        borderText = new TextView(context, attrs, defStyle);
        init();
    }

    /**
     * Only borderText's paint is switched to stroke, so this view still draws filled text. Gravity
     * is copied once, at construction.
     */
    public void init() 
    {
        TextPaint tp = borderText.getPaint();
        tp.setStrokeWidth(10);                                 //设置描边宽度
        tp.setStyle(Paint.Style.STROKE);                       //对文字只描边
        borderText.setTextColor(getResources().getColor(R.color.black));           //设置描边颜色
        borderText.setGravity(getGravity());
    }

    public void setLayoutParams(ViewGroup.LayoutParams params) 
    {
        super.setLayoutParams(params);
        borderText.setLayoutParams(params);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        CharSequence tt = borderText.getText();
        // The text is synced before both views measure, so both lay out the same string.
        // postInvalidate then asks for a redraw with the new outline.
        if (tt == null || !tt.equals(this.getText())) 
        {
            borderText.setText(getText());
            this.postInvalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        borderText.measure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
    {
        super.onLayout(changed, left, top, right, bottom);
        borderText.layout(left, top, right, bottom);
    }

    protected void onDraw(Canvas canvas) 
    {
        // The outline is drawn before the fill so that the fill covers the inner half of the
        // stroke.
        borderText.draw(canvas);
        super.onDraw(canvas);
    }
}
