package com.obnovia.widget;

/**
 * Support class which holds resource identifiers with values as defined in
 * package's resources.
 */
public final class R {
	
    public static final class attr {
    	public static final int maxTextSize=0x7f010008;
        public static final int minTextSize=0x7f010007;
        public static final int default_brush=0x7f01000c;
        public static final int default_color=0x7f01000a;
        public static final int fill_color=0x7f01000b;
        public static final int ring_width=0x7f010009;
        public static final int sector1brush=0x7f010011;
        public static final int sector1color=0x7f010010;
        public static final int sector1start=0x7f01000e;
        public static final int sector1width=0x7f01000f;
        public static final int sector2brush=0x7f010015;
        public static final int sector2color=0x7f010014;
        public static final int sector2start=0x7f010012;
        public static final int sector2width=0x7f010013;
        public static final int sector3brush=0x7f010019;
        public static final int sector3color=0x7f010018;
        public static final int sector3start=0x7f010016;
        public static final int sector3width=0x7f010017;
        public static final int sector4brush=0x7f01001d;
        public static final int sector4color=0x7f01001c;
        public static final int sector4start=0x7f01001a;
        public static final int sector4width=0x7f01001b;
        public static final int sectors=0x7f01000d;
    }
    public static final class styleable {
		public static final int[] FontFitTextView = {
			0x7f010007, 0x7f010008
		};
		public static final int FontFitTextView_minTextSize = 0;
		public static final int FontFitTextView_maxTextSize = 1;
		public static final int[] PieChart = {
			0x7f010009, 0x7f01000A, 0x7f01000B, 0x7f01000C,
			0x7f01000D, 0x7f01000E, 0x7f01000F, 0x7f010010,
			0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014, 
			0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018,
			0x7f010019, 0x7f01001A, 0x7f01001B, 0x7f01001C,
			0x7f01001D
		};
		public static final int PieChart_ring_width = 0;
		public static final int PieChart_default_color = 1;
		public static final int PieChart_fill_color = 2;
		public static final int PieChart_default_brush = 3;
		public static final int PieChart_sectors = 4;
		public static final int PieChart_sector1start = 5;
		public static final int PieChart_sector1width = 6;
		public static final int PieChart_sector1color = 7;
		public static final int PieChart_sector1brush = 8;
		public static final int PieChart_sector2start = 9;
		public static final int PieChart_sector2width = 10;
		public static final int PieChart_sector2color = 11;
		public static final int PieChart_sector2brush = 12;
		public static final int PieChart_sector3start = 13;
		public static final int PieChart_sector3width = 14;
		public static final int PieChart_sector3color = 15;
		public static final int PieChart_sector3brush = 16;
		public static final int PieChart_sector4start = 17;
		public static final int PieChart_sector4width = 18;
		public static final int PieChart_sector4color = 19;
		public static final int PieChart_sector4brush = 20;
    }
}
