package com.obnovia.promo;

/**
 * Resource IDs.
 */
public final class R {

	public static final class layout {
		public static final int simple_tabs = 2130903064;
	}
	
	public static final class id {
		public static final int pager = 2131493020;
		public static final int pager_tab_strip = 2131493021;
	}
	
	public static final class drawable {
		public static final int vpi__tab_indicator = 2130837710;
		public static final int vpi__tab_selected_focused_holo = 2130837711;
		public static final int vpi__tab_selected_holo = 2130837712;
		public static final int vpi__tab_selected_pressed_holo = 2130837713;
		public static final int vpi__tab_unselected_focused_holo = 2130837714;
		public static final int vpi__tab_unselected_holo = 2130837715;
		public static final int vpi__tab_unselected_pressed_holo = 2130837716;
	}
	
	public static final class raw {
		public static final int footer = 2131099649;
		public static final int header = 2131099651;
	}
}
