/*
 * Groups integer resource identifiers into nested holder classes for layouts, views and strings,
 * so code can refer to each one by name.
 */
package com.talvenor.android;

/**
 * Each value is a fixed literal, so it only points at the right resource while it matches the id
 * that the resource build gives that name.
 */
public final class ResourceIds {
     /**
      * Identifiers for layout resources, covering the dialogs, the edit-button bar and two spinner
      * item layouts.
      */
     public static final class LayoutIds {
    	public static final int changes_dialog = 2131361828;
    	public static final int text_dialog = 2131361891;
    	public static final int edit_buttons = 2131361844;
    	public static final int img_spinner_drop = 2131361853;
    	public static final int img_spinner_sel = 2131361854;
     }
     /**
      * Identifiers for individual views, including the cancel, OK and save buttons and the panel
      * that holds the edit buttons.
      */
     public static final class ViewIds {
    	public static final int icon = 2131230875;
    	public static final int checkBox = 2131230786;
    	public static final int textView = 2131231042;

        public static final int name = 2131230952;
    	public static final int btnCancel = 2131230760;
    	public static final int btnOK = 2131230768;
    	public static final int btnSave = 2131230773;
		public static final int tvText = 2131231082;
    	public static final int pnlEditButtons = 2131230973;
     }
     /**
      * String identifiers; the rating, te and be entries each come as a title and text pair that
      * share a prefix.
      */
     public static final class StringIds {
    	public static final int share = 2131624071;
    	public static final int ads_blocked = 2131623958;
    	public static final int rating_title = 2131624051;
        public static final int rating_text = 2131624050;
        public static final int te_title = 2131624078;
        public static final int te_text = 2131624077;
        public static final int be_title = 2131623969;
        public static final int be_text = 2131623968;
    }
}
