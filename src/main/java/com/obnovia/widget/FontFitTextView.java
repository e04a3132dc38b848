package com.obnovia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Picks the largest text size between mMinTextSize and mMaxTextSize whose wrapped layout still
 * fits the view's height.
 */
public class FontFitTextView extends TextView {

	private static final int  DEF_MAX_FONT_SIZE = 60;
	
	// Attributes
	private float mMinTextSize = 0;
	private float mMaxTextSize = 0;

	// Text parameters.
	private float mTextSize;
	private TextPaint mTestPaint;
	private Canvas mTextResizeCanvas;
	
	public FontFitTextView(Context context) {
		super(context);
		initialise(context, null);
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise(context, attrs);
	}

	public FontFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialise(context, attrs);
	}

	private void initialise(Context context, AttributeSet attributeSet) {
		if (context != null) {
			TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.FontFitTextView);
			
			try
			{
				mMinTextSize = attributes.getDimensionPixelSize(R.styleable.FontFitTextView_minTextSize, 0);
				mMaxTextSize = attributes.getDimensionPixelSize(R.styleable.FontFitTextView_maxTextSize, 0);
			}
			finally
			{
				attributes.recycle();
			}
		}

		// Set-up text paint helper.
		mTestPaint = new TextPaint();
		mTestPaint.set(this.getPaint());
		mTextSize = this.getTextSize();
		
		// Off-screen canvas used when measuring layouts.
		mTextResizeCanvas = new Canvas();

		// set to default values
		if (((int)mMinTextSize) == 0) mMinTextSize = mTextSize;
		// An unset maximum becomes 60 px unless the minimum already exceeds that; then it is the
		// minimum + 10. For example, a minimum of 80 gives 80..90.
		if (((int)mMaxTextSize) == 0) 
			mMaxTextSize = mMinTextSize <= DEF_MAX_FONT_SIZE ? DEF_MAX_FONT_SIZE :
				mMinTextSize + 10;
		
		// swap if necessary
		if (mMinTextSize > mMaxTextSize) {
			float t = mMaxTextSize;
			mMaxTextSize = mMinTextSize;
			mMinTextSize = t;
		}
	}

	
    private int getTextHeight(CharSequence source, int textPaneWidth,
            float textSize) {
    	int h;
    	try {
	        mTestPaint.setTextSize(textSize);
	        StaticLayout layout = new StaticLayout(source, mTestPaint, textPaneWidth,
	                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
			layout.draw(mTextResizeCanvas);
	        h = layout.getHeight();
    	} catch (Exception e) {
			e.printStackTrace();
			h = 50;  // fallback height
    	}
    	
        return h;
    }
	
	private void refitText(String text, int textWidth, int textHeight)
	{
		if (text.length() == 0)
			return;

		// A zero width, as before the first layout, returns here before mTestPaint is touched.
		if (textWidth <= 0)
		{
			return;
		}
		
		int targetWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
	    int targetHeight = textHeight - this.getPaddingTop() - this.getPaddingBottom();				
	    
		// The result never drops below mMinTextSize. When nothing fits, hi keeps falling while lo
		// stays at the minimum, and a targetHeight of 0 or less makes every size too big.
		float hi = mMaxTextSize;
		float lo = mMinTextSize;
		// A 14..60 range of 46 px needs about seven halvings to get within 0.5 px.
		final float threshold = 0.5f; // How close we have to be
		// Copies the view's paint so the typeface and style match what will be drawn.
		mTestPaint.set(this.getPaint());
		Rect bounds = new Rect();
		
		
		// Binary search for the largest text size whose layout height still fits
		while(((hi - lo) > threshold)) {
			
			// mid-point - average of min & max
			float size = (hi+lo)/2;
						
			// Set the paint for that size.
			mTestPaint.setTextSize(size);
	
			// Get the bounds of the text, using our testPaint
			mTestPaint.getTextBounds(text, 0, text.length(), bounds);
						
            // get height for text
            int requestedHeight = getTextHeight(text, targetWidth, size);
    
            if (requestedHeight > targetHeight) {
                hi = size; // too big
            } else {
                lo = size; // too small
            }
		}
		// Use lo so that we undershoot rather than overshoot
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int heightLimit = View.MeasureSpec.getSize(heightMeasureSpec);
		int widthLimit = View.MeasureSpec.getSize(widthMeasureSpec);
		// An UNSPECIFIED height (as in a scrolling parent) sets no limit: the text size stays unchanged.
		if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED)
			refitText(this.getText().toString(), widthLimit, heightLimit);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		refitText(text.toString(), this.getWidth(), this.getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw || h != oldh) {
			refitText(this.getText().toString(), w, h);
		}
	}
	
}
