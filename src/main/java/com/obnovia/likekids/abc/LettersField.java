/*
 * TextView that shows a sequence of strings. By default it paints each string as filled and
 * outlined glyph paths into an offscreen bitmap centred in the view; the other mode renders HTML
 * text with the highlighted item in blue. highlight puts the joined sequence into the text, then
 * onDraw converts each item to a path at an offset from measureText and paints the item at
 * m_highlight in the highlight colours. While auto-refit is on, changes to the text or width rerun
 * a binary search for the text size, and each new size clears the offsets so the next draw
 * measures again.
 */
package com.obnovia.likekids.abc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class LettersField extends TextView
{
	/**
	 * Margin in pixels kept on every side of the glyphs inside the offscreen bitmap.
	 */
	private static final int EXTRA = 5;
	
	public static class SizeChangeListener
	{
		public void onSizeChanged() { };
	}

	public LettersField(Context ctx)
	{
		super(ctx);
	}

	public LettersField(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
	}

	private ArrayList<String> m_seq = new ArrayList<String>();
	public void setSequence(ArrayList<String> seq) { setSequence(seq, -1); }
	public void enableAutorefit(boolean enable) { m_autoRefit = enable; }

	private boolean m_autoRefit = true;

	private String m_measuredText;

	/**
	 * Keeps the given list itself and clears the cached offsets so the next draw measures the new
	 * items; initHl is the index to highlight, and -1 highlights none.
	 */
	public void setSequence(ArrayList<String> seq, int initHl)
	{
		m_seq = seq;
		m_leftPos = null;
		highlight(initHl);
	}

	private boolean m_simpleDraw = false;
	
	private int m_highlight = -1;
	
	/**
	 * Stores the index that onDraw reads and refreshes the text; in path mode the text is the
	 * plain joined sequence, used for measuring and refitting.
	 */
	public void highlight(int idx)
	{
		m_highlight = idx;

		if (m_simpleDraw)
		{
			// paint only with text
			StringBuilder b = new StringBuilder();
			for (int i = 0; m_seq.size() != i; ++i)
			{
				if (idx == i)
				{
					b.append("<font color=\"blue\">");
					b.append(m_seq.get(i));
					b.append("</font>");
				}
				else
				{
					b.append(m_seq.get(i));
				}
			}
			setText(Html.fromHtml(b.toString(), null, null));
		}
		else
		{
			StringBuilder b = new StringBuilder();
			for (int i = 0; m_seq.size() != i; ++i)
			{
				b.append(m_seq.get(i));
			}
			setText(b.toString());
		}
	}

	/**
	 * Fill gradients rebuilt by measureText; the colours are ARGB, and each pair has equal ends
	 * here, so fills come out solid.
	 */
	private Shader m_fillShader;
	private Shader m_fillShaderHi;
	private int m_borderColor = 0xFF625759;
	private int m_borderColorHi = 0xFF625759;
	private int m_color1 = 0xFF95CEC5;
	private int m_color2 = 0xFF95CEC5;
	private int m_color1Hi = 0xFF415CB2;
	private int m_color2Hi = 0xFF415CB2;
	
	/**
	 * Left offset of each item in m_seq, null until the next draw measures them; it must be
	 * cleared whenever the sequence or the text size changes.
	 */
	private int[] m_leftPos;
	private Paint m_paint;
	private Bitmap m_paintBitmap;

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (m_simpleDraw)
		{
			super.onDraw(canvas);
		}
		else
		{
			final String text = getText().toString();
			final Typeface tf = getTypeface();
			final float textSize = getTextSize();
			
			if (null == m_paint) m_paint = new Paint();
			m_paint.reset();
			m_paint.setTypeface(tf);
			m_paint.setTextSize(textSize);
	
			if (null == m_leftPos)
			{
				measureText();
			}
	
			m_rcMeasure.setEmpty();
			m_paint.getTextBounds(text, 0, text.length(), m_rcMeasure);
			
			// Empty text draws nothing. Example: text bounds of 40 by 50 give a 50 by 60 bitmap,
			// drawn at (75, 20) in a 200 by 100 view.
			if (m_rcMeasure.width() > 0 && m_rcMeasure.height() > 0)
			{
				int pwidth = m_rcMeasure.width() + EXTRA + EXTRA;
				int pheight = m_rcMeasure.height() + EXTRA + EXTRA;
				
				final int _w = getWidth();
				final int _h = getHeight();
				
				if (pwidth > 0 && pheight > 0)
				{
					if (null == m_paintBitmap
						|| m_paintBitmap.getWidth() != pwidth 
						|| m_paintBitmap.getHeight() != pheight)
					{
						m_paintBitmap = Bitmap.createBitmap(
								pwidth, pheight, Bitmap.Config.ARGB_8888);
					}
					
					for (int i = 0; i < m_seq.size(); ++i)
					{
						Path path = getPath(m_seq.get(i), tf, textSize, m_leftPos[i], 0); 
						// Only the first item clears the bitmap, so later items paint over the
						// image built so far in this pass.
						renderPath(path, _w, m_paintBitmap, i == m_highlight, 0 == i);
					}
					
					// render picture
					canvas.drawBitmap(m_paintBitmap, (_w - pwidth) / 2, (_h - pheight) / 2, null);
				}
			}
		}
	}

	/**
	 * Uses m_paint, which onDraw must already have set to the view's typeface and size.
	 */
	private void measureText()
	{
		Rect tmpRc = new Rect();
		int maxHeight = 0;
		m_leftPos = new int[m_seq.size()];
		StringBuilder b = new StringBuilder();
		for (int i = 0; m_seq.size() != i; ++i)
		{
			final String s = m_seq.get(i);
			m_paint.getTextBounds(s, 0, s.length(), tmpRc);
			if (tmpRc.height() > maxHeight) maxHeight = tmpRc.height();

			final int w = tmpRc.width();
			b.append(m_seq.get(i));
			if (0 != i)
			{
				String seqS = b.toString();
				m_paint.getTextBounds(seqS, 0, seqS.length(), tmpRc);
				// Item i starts where the joined text up to it ends, minus its own width. Example:
				// A 30 wide, AB 62 wide and B 28 wide put B at 34.
				m_leftPos[i] = m_leftPos[0] + tmpRc.width() - w;
			}
			else
			{
				m_leftPos[i] = 0;
			}
		}

		m_fillShader = new LinearGradient(0, 0, 0, maxHeight, m_color1, m_color2,
				android.graphics.Shader.TileMode.CLAMP);
		m_fillShaderHi = new LinearGradient(0, 0, 0, maxHeight, m_color1Hi, m_color2Hi,
				android.graphics.Shader.TileMode.CLAMP);
	}

	private void renderPath(Path path, int _w, Bitmap img, boolean hi, boolean clean)
	{
		if (null != path)
		{
			if (null == m_paint) m_paint = new Paint();
			m_paint.reset();
			
			RectF rc = new RectF();
			path.computeBounds(rc, true);
			path.offset(EXTRA, EXTRA);
	
			int pwidth = (int) (rc.width() + EXTRA + EXTRA);
	
			Canvas c = new Canvas();
			c.setBitmap(img);
			// Drawing transparent in SRC mode replaces every pixel, wiping the previous frame.
			if (clean) c.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.SRC);
	
			// attempt to fill
			m_paint.setStyle(Paint.Style.FILL);
			m_paint.setShader(hi ? m_fillShaderHi : m_fillShader);
			m_paint.setAntiAlias(true);
			c.drawPath(path, m_paint);
			m_paint.setShader(null);
	
			// stroke (border) settings
			m_paint.setColor(hi ? m_borderColorHi : m_borderColor);
			m_paint.setStrokeWidth(2);
			m_paint.setStyle(Paint.Style.STROKE);
			c.drawPath(path, m_paint);
		}
	}
	
	/**
	 * Returns null for null or empty text, which renderPath skips. Subtracting the bounds' left
	 * and top puts the top-left of the inked glyphs at (left, top) instead of at the baseline, so
	 * items line up by the top of their ink.
	 */
	private Path getPath(final String text, 
			final Typeface tf, final float textSize, int left, int top)
	{
		Path resultPath = null;
		if (null != text && 0 != text.length())
		{
			// text draw params
			if (null == m_paint) m_paint = new Paint();
			m_paint.setTypeface(tf);
			m_paint.setTextSize(textSize);

			// measure text bounds
			Rect realBounds = new Rect();
			m_paint.getTextBounds(text, 0, text.length(), realBounds);

			// fetch text path
			resultPath = new Path();
			m_paint.getTextPath(text, 0, text.length(), 
				left - realBounds.left, top - realBounds.top, resultPath);
		}
		return resultPath;
	}


	private Rect m_rcMeasure = new Rect();

	/*
	 * Re-size the font so the specified text fits in the text box. Assumes the
	 * text box is already at its maximum size.
	 */
	private void refitText(String text, int textWidth, int textHeight)
	{
		if (!m_autoRefit) return;

		// A non-empty m_measuredText replaces the text, so every value is sized as that reference
		// string would be.
		if (null != m_measuredText && 0 != m_measuredText.length()) text = m_measuredText;

		float newTextSize = refittedTextSize(text, textWidth, textHeight);
		// A result of 0, as for a view with no width yet, leaves the size unchanged.
		if (newTextSize <= 0.1) return;

		// Set the new size. Null makes onDraw measure the offsets and gradients at it again.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
		m_leftPos = null;
	}

	/**
	 * Finds the largest size from 2 to 1000 whose text bounds fit strictly inside 70% of the
	 * padded width and 60% of the padded height, using a copy of the view's paint. Halving the gap
	 * of 998 down to 0.5 or less takes 11 steps. Example: 300 pixels wide with no padding allows
	 * 210. If no size tried fits, the result is 2; a width of 0 or less gives 0.
	 */
	public float refittedTextSize(String text, int textWidth, int textHeight)
	{
		float newTextSize = 0;

		if (null == m_paint) m_paint = new Paint();
		if (textWidth > 0)
		{
			int availableWidth = (int) ((textWidth - this.getPaddingLeft() - this.getPaddingRight())*0.7);
			int availableHeight = (int) ((textHeight - this.getPaddingTop() - this.getPaddingBottom()) * 0.6);
			float minSize = 2;
			float maxSize = 1000;

			m_paint.set(this.getPaint());

			// binary search for the largest size that fits
			Rect measuredTextFailSafe = new Rect();
			while ((maxSize - minSize) > 0.5f)
			{
				final float midSize = (maxSize + minSize) / 2;

				m_paint.setTextSize(midSize);
				m_paint.getTextBounds(text, 0, text.length(), measuredTextFailSafe);

				if (measuredTextFailSafe.width() < availableWidth
						&& measuredTextFailSafe.height() < availableHeight)
					minSize = midSize;
				else
					maxSize = midSize;
			}

			newTextSize = minSize;
		}

		return newTextSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		int width = View.MeasureSpec.getSize(widthMeasureSpec);

		// Width comes from the spec's size and height from TextView's own measurement; the text is
		// refitted to both before they are set.
		height = this.getMeasuredHeight();
		refitText(this.getText().toString(), width, height);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after)
	{
		refitText(text.toString(), this.getWidth(), this.getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Only a change of width refits, but the listener hears of every size change.
		if (w != oldw)
		{
			refitText(this.getText().toString(), w, h);
		}
		if (null != m_listener)
		{
			m_listener.onSizeChanged();
		}
	}

    private SizeChangeListener m_listener;

	public void setSizeChangedListener(SizeChangeListener listener)
	{
		m_listener = listener;
	}

	public String getMeasuredText() {
		return m_measuredText;
	}

	public void setMeasuredText(String measuredText) {
		this.m_measuredText = measuredText;
	}

}
