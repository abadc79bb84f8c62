/*
 * Holds compile-time integer constants for the Locale plug-in's string and style resources,
 * grouped into the nested classes a_2 and b; nothing here runs, callers only read the fields.
 */
package com.twofortyfouram.locale.a;

/**
 * Resource ids of the Locale plug-in strings and styles.
 */
public final class a {

   /**
    * String resource ids.
    */
   public static final class a_2 {
      /**
       * The string ids here are consecutive, from 2131624090 up to 2131624097 at the save menu
       * entry.
       */
      public static final int twofortyfouram_locale_breadcrumb_format = 2131624090;

      public static final int twofortyfouram_locale_breadcrumb_separator = 2131624091;

      public static final int twofortyfouram_locale_marketactivity_dialog_button_search = 2131624092;

      public static final int twofortyfouram_locale_marketactivity_dialog_message = 2131624093;

      public static final int twofortyfouram_locale_marketactivity_dialog_title = 2131624094;

      public static final int twofortyfouram_locale_menu_dontsave = 2131624095;

      public static final int twofortyfouram_locale_menu_help = 2131624096;

      public static final int twofortyfouram_locale_menu_save = 2131624097;

      /**
       * Listed last but numerically first: 2131624089 is one below the breadcrumb format id.
       */
      public static final int twofortyfouram_locale_application_not_available = 2131624089;
   }

   /**
    * Style resource ids.
    */
   public static final class b {
      /**
       * The three style ids are consecutive, 2131689746 through 2131689748.
       */
      public static final int Theme_Locale_Dark = 2131689746;

      public static final int Theme_Locale_Dialog = 2131689747;

      public static final int Theme_Locale_Light = 2131689748;
   }
}
