/*
 * Cross-fades from the previously shown image to a newly set one. Each image setter first captures
 * the current drawable and a copy of its image matrix, and starts a handler-driven timer. The
 * timer's runnable raises an alpha counter step by step and invalidates the view. onDraw paints
 * the new image at that alpha and the captured old image over it at the inverse alpha. stopFadeIn
 * ends the fade by clearing the captured state and removing the pending runnable.
 */
package com.obnovia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FadeImageView extends ImageView {

	/**
	 * Alpha of the new image during a fade, from 0 to 255. It is reset to 0 whenever no fade is
	 * running.
	 */
	private int m_fadeCounter;
	/**
	 * With integer division each tick adds 255/20 = 12. The counter reaches 264 >= 255 on the 22nd
	 * tick, so a fade lasts about 2.2 s at 100 ms per step.
	 */
	private int m_fadeSteps = 20;
	private int m_fadeStepTime = 100;
	private Handler m_handler = new Handler();
	/**
	 * Image that was showing before the last setter call, drawn fading out. Null means no fade is
	 * in progress.
	 */
	private Drawable m_drawable;
	private Matrix m_DrawMatrix;

	
	private Runnable m_runnable = new Runnable() {
		@Override
		public void run() {
			// Each tick reposts itself until the counter reaches 255. At that point stopFadeIn
			// cancels the fade and redraws normally.
			m_fadeCounter += 255/m_fadeSteps;
			if (m_fadeCounter >= 255) {
				stopFadeIn();
			} else {
				invalidate();
				m_handler.postDelayed(this, m_fadeStepTime);
			}
		}
	};
	
	public FadeImageView(Context context) {
		super(context);
	}

	public FadeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FadeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageResource(int resId) {
		// startFadeIn must run before super, so that getDrawable still returns the old image it
		// captures.
		startFadeIn();
		super.setImageResource(resId);
	}

	@Override
	public void setImageURI(Uri uri) {
		startFadeIn();
		super.setImageURI(uri);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		startFadeIn();
		super.setImageDrawable(drawable);
	}

	/**
	 * Passing false cancels any running fade and swaps the image at once.
	 */
	public void setImageResource(int resId, boolean fade) {
		if (fade) {
			startFadeIn();
		} else {
			stopFadeIn();
		}
		super.setImageResource(resId);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		startFadeIn();
		super.setImageBitmap(bm);
	}



	@Override
    protected void onDraw(Canvas canvas) {
    	
    	Drawable drawable = getDrawable();
    	if (drawable == null)
    		return;

		// No fade is running or the counter has finished, so a normal ImageView draw is enough.
		if (m_drawable == null || m_fadeCounter >= 255) {
			super.onDraw(canvas);
			return;
		}
		
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
		if (drawableWidth == 0 || drawableHeight == 0) {
			return;     // nothing to draw (empty bounds)
		}
		// The new image is drawn first by super.onDraw. The old image is then drawn over it with
		// the complementary alpha.
		drawable.setAlpha(m_fadeCounter);
		m_drawable.setAlpha(255 - m_fadeCounter);

        super.onDraw(canvas);
    	
        // With no matrix and no padding, the old drawable can be drawn straight onto the canvas.
        if (m_DrawMatrix == null && getPaddingTop() == 0 && getPaddingLeft() == 0) {
            m_drawable.draw(canvas);
        } else {
            int saveCount = canvas.getSaveCount();
            canvas.save();
            
            // getCropToPadding needs API 16, so older platforms skip the clip.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (getCropToPadding()) {
                    final int scrollX = getScrollX();
                    final int scrollY = getScrollY();
                    canvas.clipRect(scrollX + getPaddingLeft(), scrollY + getPaddingTop(),
                            scrollX + getRight() - getLeft() - getPaddingRight(),
                            scrollY + getBottom() - getTop() - getPaddingBottom());
                }
            }

            canvas.translate(getPaddingLeft(), getPaddingTop());
            if (m_DrawMatrix != null) {
                canvas.concat(m_DrawMatrix);
            }
            m_drawable.draw(canvas);
            canvas.restoreToCount(saveCount);
            
            
            drawable.setAlpha(255);
            m_drawable.setAlpha(255);
        }
		
    }
	
    private void startFadeIn()
    {
    	stopFadeIn();
    	// Called before super replaces the image, so this is still the outgoing drawable. If it is
    	// null there is nothing to fade from and no timer starts.
    	m_drawable = getDrawable();
    	if (m_drawable != null) {
    		m_handler.postDelayed(m_runnable, m_fadeStepTime);
    		// A copy: ImageView keeps reconfiguring its own matrix for the new image.
    		m_DrawMatrix = new Matrix(getImageMatrix());
    	}
    }

    private void stopFadeIn()
    {
    	m_fadeCounter = 0;
    	m_drawable = null;
    	m_DrawMatrix = null;
    	
    	if (m_handler != null) {
    		m_handler.removeCallbacks(m_runnable);
    	}
		invalidate();
    }

}
