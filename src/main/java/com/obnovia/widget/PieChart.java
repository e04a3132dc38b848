/*
 * A TextView that paints a pie or ring chart behind its text. Sectors are kept in a list, filled
 * either from up to four XML-defined sectors or through addSector. onDraw first fills a base
 * circle with the default brush or color. It then draws each sector as a wedge in list order and
 * finally covers the centre with fillColor, leaving a ring. Bitmap brushes are turned into tiled
 * shaders lazily on first draw. Each sector caches its shader until its brush id changes.
 */
package com.obnovia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends TextView {

	/**
	 * start and width are canvas arc angles in degrees. color is used only while brushResId is 0.
	 */
	public class Sector
    {
		// draw settings
       public float start;
       public float width;
       public int color;
       BitmapShader bitmapShader;
       private int brushResId;

	/**
	 * Clearing the cached shader only on a real change makes onDraw rebuild it once, on the next
	 * draw.
	 */
	public void setBrushResId(int resId) {
		if (brushResId != resId) {
			brushResId = resId;
			bitmapShader = null;
		}
	}
    }

	private static final int defaultSectorColor = Color.GREEN;
	// Attribute arrays
    private static final int[] predefinedSectorsStart = { 
    	R.styleable.PieChart_sector1start, R.styleable.PieChart_sector2start,
    	R.styleable.PieChart_sector3start, R.styleable.PieChart_sector4start };
    private static final int[] predefinedSectorsWidth = {
    	R.styleable.PieChart_sector1width, R.styleable.PieChart_sector2width,
    	R.styleable.PieChart_sector3width, R.styleable.PieChart_sector4width };
    /**
     * These arrays are indexed by sector number. Their length of four caps how many sectors XML
     * can define.
     */
    private static final int[] predefinedSectorsColors = {
    	R.styleable.PieChart_sector1color, R.styleable.PieChart_sector2color,
    	R.styleable.PieChart_sector3color, R.styleable.PieChart_sector4color };
    private static final int[] predefinedSectorsBrushes = {
    	R.styleable.PieChart_sector1brush, R.styleable.PieChart_sector2brush,
    	R.styleable.PieChart_sector3brush, R.styleable.PieChart_sector4brush };

    
    // draw variables
    private RectF rect = new RectF();
	private Paint paint;

	private int defaultColor = Color.GRAY;
	private BitmapShader defaultBrush;
	private int fillColor = Color.WHITE;
	/**
	 * Percentage of the radius left visible as the ring. For example, 40 with r = 50 leaves an
	 * inner disc of radius 30.
	 */
	private float ringWidth = 40;
	
	private List<Sector> sectors = new ArrayList<Sector>();
    
    public PieChart(Context context) {
        super(context);
        initialise(context, null);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialise(context, attrs);
    }
    
	/**
	 * A resource id of 0 yields null, which makes callers fall back to plain colors. Otherwise the
	 * decoded bitmap tiles in both directions.
	 */
	private BitmapShader makeShader(int brushResId)
	{
		BitmapShader shader;
		if (brushResId == 0) {
			shader = null;
		} else  {
			Bitmap fillBMP = BitmapFactory.decodeResource(this.getResources(), brushResId);
			shader = new BitmapShader(fillBMP, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		} 
		return shader;
	}

	public PieChart(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

    private void initialise(Context context, AttributeSet attributeSet) {
		if (context != null) {
			TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.PieChart);

			try {
				defaultColor = attributes.getColor(R.styleable.PieChart_default_color, defaultColor);
				defaultBrush = makeShader(attributes.getResourceId(R.styleable.PieChart_default_brush, 0));
				fillColor = attributes.getColor(R.styleable.PieChart_fill_color, fillColor);
				ringWidth = attributes.getFloat(R.styleable.PieChart_ring_width, ringWidth);
				// Capping at 99 keeps the inner disc at least 1% of the radius.
				if (ringWidth > 99) ringWidth = 99;
				
                // Load predefined sectors
                int sectorCount = attributes.getInteger(R.styleable.PieChart_sectors, 0);
                // Stops at four even if the sectors attribute asks for more.
                for (int q = 0; q < sectorCount && q < predefinedSectorsStart.length; ++q) {
                    Sector sector = addSector(
                    		attributes.getFloat(predefinedSectorsStart[q], 0),
                    		attributes.getFloat(predefinedSectorsWidth[q], 0),
                    		attributes.getInteger(predefinedSectorsColors[q], defaultSectorColor)
                    		);
                    sector.setBrushResId(attributes.getResourceId(predefinedSectorsBrushes[q], 0));
                }
			}
			finally{
				attributes.recycle();
			}

		}
		
		paint = new Paint();
    }
	
	public int getSectorCount()
	{
		return sectors.size();
	}
	
    /**
     * Adds a sector with given start angle, sweep width and color into pie chart.
     * Sectors are drawn in the order they were added, so later ones cover earlier ones.
     */
	public Sector addSector(float start, float width, int color)
	{
		Sector sector = new Sector();
		sector.start = start;
		sector.width = width;
		sector.color = color;
		sectors.add(sector);
		invalidate();
		return sector;
	}
	
	/**
	 * Deletes sector by number.
	 * Following sectors shift down by one.
	 */
	public void deleteSector(int number)
	{
		if (number >= 0 && number < getSectorCount()) {
			sectors.remove(number);
			invalidate();
		}
	}
	
	public void deleteAll()
	{
		sectors.clear();
		invalidate();
	}
	
	public Sector getSector(int number)
	{
		// Returns null rather than throwing for an out-of-range number.
		return (number >= 0 && number < getSectorCount()) ? sectors.get(number) : null;
	}
	
	
    @Override
    protected void onDraw(Canvas canvas) {
        int size = 0;
        int width = getWidth();
        int height = getHeight();


        if (width > height) {
            size = height;
        } else {
            size = width;
        }

        // size / 2 is integer division done before the conversion to float. A 101-pixel side
        // therefore gives r = 50.0.
        float r = size / 2;
        if (width != 0 && height != 0) {
            int cx = width / 2;
            int cy = height / 2;

            paint.setAntiAlias(true);
        	// While a shader is set it supplies the fill instead of the color. It is removed after
        	// the circle so the later color fills show.
        	if (defaultBrush != null) {
        		paint.setShader(defaultBrush);
        	} else {
        		paint.setColor(defaultColor);
        	}
        	canvas.drawCircle(cx, cy, r, paint);
        	if (defaultBrush != null) {
        		paint.setShader(null);
        	}
    		
        	rect.left = cx - r;
        	rect.right = cx + r;
        	rect.top = cy - r;
        	rect.bottom = cy + r;

        	// useCenter = true makes each arc a wedge from the centre. Later sectors paint over
        	// earlier ones where they overlap.
        	for (final Sector sector : sectors) {
        		if (sector.brushResId != 0) {
        			if (sector.bitmapShader == null)
        				sector.bitmapShader = makeShader(sector.brushResId);
        			paint.setShader(sector.bitmapShader);
        		}
        		else 
        			paint.setColor(sector.color);
        		canvas.drawArc(rect, sector.start, sector.width, true, paint);
        		if (sector.brushResId != 0) {
        			paint.setShader(null);
        		}
            }

        	paint.setColor(fillColor);
        	// Worked example: r = 50 and ringWidth = 40 give 50 * 60 / 100 = 30. That leaves a
        	// 20-pixel ring.
        	canvas.drawCircle(cx, cy, r*(100.00f-ringWidth)/100.00f, paint);
        }
        // The text goes on top of the chart.
        super.onDraw(canvas);
    }
}
