/*
 * Holds integer string-resource ids for the program. CloudBackupActivity passes the auth, upload
 * and download entries to Toast.makeText and getString to build its result messages.
 */
package com.talvenor.res;

public final class AppResources {
	 public static final class StringIds {

     	/**
     	 * These are literal constants, so each must keep matching the id that the resource build
     	 * gives its name, or lookups will return the wrong string.
     	 */
     	public static final int abc_action_bar_home_description = 2131623936;
        public static final int abc_action_bar_home_description_format = 2131623937;
        public static final int abc_action_bar_home_subtitle_description_format = 2131623938;
        public static final int abc_action_bar_up_description = 2131623939;
        public static final int abc_action_menu_overflow_description = 2131623940;
        public static final int abc_action_mode_done = 2131623941;
        public static final int abc_activity_chooser_view_see_all = 2131623942;
        public static final int abc_activitychooserview_choose_application = 2131623943;
        public static final int abc_capital_off = 2131623944;
        public static final int abc_capital_on = 2131623945;
        public static final int abc_search_hint = 2131623946;
        public static final int abc_searchview_description_clear = 2131623947;
        public static final int abc_searchview_description_query = 2131623948;
        public static final int abc_searchview_description_search = 2131623949;
        public static final int abc_searchview_description_submit = 2131623950;
        public static final int abc_searchview_description_voice = 2131623951;
        public static final int abc_shareactionprovider_share_with = 2131623952;
        public static final int abc_shareactionprovider_share_with_application = 2131623953;
        public static final int abc_toolbar_collapse_description = 2131623954;
        public static final int app_name = 2131623960;
        /**
         * The failure strings act as prefixes: the activity appends the exception message directly
         * after them, so any separator such as a colon or space must be part of the string itself.
         */
        public static final int auth_failed = 2131623962;
        /**
         * The success strings go as bare ids to Toast.makeText, which resolves them itself, and
         * nothing is appended to them.
         */
        public static final int auth_sucessful = 2131623963;
        public static final int download_failed = 2131624002;
        public static final int file_downloaded = 2131624007;
        public static final int file_uploaded = 2131624008;
        public static final int status_bar_notification_info_overflow = 2131624074;
        public static final int upload_failed = 2131624098;
     }
}
