/*
 * Gives text a white outline by keeping a second TextView that has the same attributes and strokes
 * its glyphs 5 px wide. The text is copied into it in onMeasure, and it receives the same layout
 * params, measure specs and bounds as this view. onDraw paints it first and the normal fill over
 * it. The white colour is looked up by the name "white" through UnityPlayer.currentActivity, which
 * must be set before any constructor runs.
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class StrokeTextView extends TextView 
{
    /**
     * borderText has no parent; this view drives its measure, layout and draw itself.
     */
    private TextView borderText = null;

    public StrokeTextView(Context context) 
    {
        super(context);
        borderText = new TextView(context);
        init();
    }

    public StrokeTextView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        borderText = new TextView(context, attrs);
        init();
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        borderText = new TextView(context, attrs, defStyle);
        init();
    }

    /**
     * Only the outline view's paint is set to stroke, and gravity is copied only at construction.
     */
    public void init() 
    {
        TextPaint tp = borderText.getPaint();
        tp.setStrokeWidth(5);                                 //设置描边宽度
        tp.setStyle(Paint.Style.STROKE);                      //对文字只描边
        borderText.setTextColor(getResources().getColor(ResourceUtil.getColorId(UnityPlayer.currentActivity,"white")));                 //描边为白色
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
        // Syncing the text before measuring keeps both views on the same string. postInvalidate
        // then requests a redraw.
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
        // The outline comes first and the fill is drawn over it.
        borderText.draw(canvas);
        super.onDraw(canvas);
    }
}
