/*
 * Groups shared string constants: intent-extra and preference keys, a separator token, date and
 * time patterns, and analytics screen, event and metadata names. Every key in the outer class
 * carries the same package-style prefix, which matches the start of the preferences file name used
 * by Prefs.
 */
package com.belvara.bijou.utils;

public class Constants {

    public static final String PRODUCT_LIST = "com.belvara.theedit.PRODUCT_LIST";
    public static final String IS_PAYPAL = "com.belvara.theedit.IS_PAYPAL";

    /**
     * These keys are plain strings, so changing the text of one leaves any value saved under the
     * old text unreachable.
     */
    public static final String PREF_HAS_ONBOARDED = "com.belvara.theedit.PREF_HAS_ONBOARDED";
    public static final String PREF_ACCEPTED_TCS = "com.belvara.theedit.PREF_ACCEPTED_TCS";
    public static final String IS_FIRST_TIME = "com.belvara.theedit.IS_FIRST_TIME";


    public static final String INTENT_PRODUCT = "com.belvara.theedit.INTENT_PRODUCT";
    public static final String INTENT_CURATED_LIST = "com.belvara.theedit.INTENT_CURATED_LIST";
    public static final String INTENT_IS_BUY_NOW = "com.belvara.theedit.INTENT_IS_BUY_NOW";
    public static final String INTENT_INVOICE = "com.belvara.theedit.INTENT_INVOICE";
    public static final String INTENT_PAYMENT_SUCCESS = "com.belvara.theedit.INTENT_PAYMENT_SUCCESS";
    public static final String INTENT_PAYMENT_ERROR = "com.belvara.theedit.INTENT_PAYMENT_ERROR";
    public static final String SHIPPING_AMT = "com.belvara.theedit.SHIPPING_AMT";
    public static final String TOTAL_AMT = "com.belvara.theedit.TOTAL_AMT";

    // FILTER PREFS
    public static final String PREF_RECEIVE_NOTIFICATIONS = "com.belvara.theedit.PREF_RECEIVE_NOTIFICATIONS";
    /**
     * Spellings such as CATAGORIES appear in both the constant names and the key text, so editing
     * them changes the stored key.
     */
    public static final String PREF_FILTER_COLORS = "com.belvara.theedit.PREF_FILTER_COLORS";
    public static final String PREF_FILTER_GLOBAL_MAX_PRICE = "com.belvara.theedit.PREF_FILTER_GLOBAL_MAX_PRICE";
    public static final String PREF_FILTER_BRANDS = "com.belvara.theedit.PREF_FILTER_BRANDS";
    public static final String PREF_FILTER_ACTIVE_CATAGORIES_MEN = "com.belvara.theedit.PREF_FILTER_ACTIVE_CATAGORIES_MEN";
    public static final String PREF_FILTER_ACTIVE_CATAGORIES_WOMEN = "com.belvara.theedit.PREF_FILTER_ACTIVE_CATAGORIES_WOMEN";
    public static final String PREF_FILTER_SIZE_GROUP = "com.belvara.theedit.PREF_FILTER_SIZE_GROUP";
    public static final String PREF_FILTER_SIZE_GROUPING = "com.belvara.theedit.PREF_FILTER_SIZE_GROUPING";
    public static final String PREF_FILTER_GENDER = "com.belvara.theedit.PREF_FILTER_GENDER";
    public static final String PREF_FILTER_PRICE_RANGE_MIN = "com.belvara.theedit.PREF_FILTER_PRICE_RANGE_MIN";
    public static final String PREF_FILTER_PRICE_RANGE_MAX = "com.belvara.theedit.PREF_FILTER_PRICE_RANGE_MAX";


    public static final String PREF_FAQS_SET = "com.belvara.theedit.PREF_FAQS_SET";
    public static final String PREF_OPEN_CURATED_LIST_COUNT = "com.belvara.theedit.PREF_OPEN_CURATED_LIST_COUNT";

    public static final String PREF_USER_ID = "com.belvara.theedit.PREF_USER_ID";
    public static final String PREF_USER_EMAIL = "com.belvara.theedit.PREF_USER_EMAIL";
    public static final String PREF_USER_NAME = "com.belvara.theedit.PREF_USER_NAME";

    /**
     * Its characters have no special meaning in regular expressions, so it can be passed to
     * String.split as is.
     */
    public static final String SEPARATOR = "@@@---@@@";

    /**
     * These are SimpleDateFormat-style patterns: MM is the numeric month and MMMM the full month
     * name. The server form is all digits, and the user form spells the month out in the
     * formatter's locale.
     */
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd";
    public static final String USER_DATE_FORMAT = "dd MMMM yyyy";

    /**
     * Unlike the constants above, this field and the next are static but not final, so any code
     * can reassign them at runtime. HH is the 0-23 hour and SSS the milliseconds. The pattern has
     * no zone letter, so the zone comes from the formatter's time zone.
     */
    public static String TIME_FORMAT_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    public static String TIME_FORMAT_ODER_HISTORY = "dd-MM-yyyy HH:mm";

    /**
     * Screens, Events and MetaData are separate holders, so the same text, such as Preferences or
     * Order History, can appear in both Screens and Events as distinct constants.
     */
    public static class Analytics {

        public static class Screens {
            public static final String PRODUCT_DETAILS = "Product Details";
            public static final String CURATED_LIST = "Curated List";
            public static final String FILTERS = "Filters";
            public static final String WISH_LIST = "Wish List";
            public static final String SHOPPING_BAG = "Bag";
            public static final String SETTINGS = "Settings";
            public static final String NOTIFICATION_EDITORS_PICK = "Editor's Pick Notification Opened";
            public static final String FAQ = "FAQ";
            public static final String INITIAL_PAYMENT = "Initial Payment";
            public static final String PAYMENT_CONN_ERROR = "Connection Error Payment";
            public static final String PAYMENT_ACCEPTED = "Accepted Payment";
            public static final String PAYMENT_DECLINED = "Declined Payment";
            public static final String METRICS = "Metrics";
            public static final String HOME_SCREEN = "Home Screen";
            public static final String TERMS = "TERMS";
            public static final String ORDER_HISTORY = "Order History";
            public static final String PROFILE = "Profile";
            public static final String SUBSEQUENT_PAYMENT = "Subsequent Payment";
            public static final String PREFERENCES = "Preferences";
        }

        public static class Events {
            public static final String PREFERENCES = "Preferences";
            public static final String DELETE_WISHLIST = "Delete (from wishlist)";
            public static final String TERMS = "Terms";
            public static final String ACCOUNT = "Account";
            public static final String HELP_FAQ = "Help and FAQ";
            public static final String BUY_NOW = "Buy Now";
            public static final String PAY_NOW = "Pay Now";
            public static final String ORDER_HISTORY = "Order History";
            public static final String ADD_TO_BAG = "Add to Bag";
        }

        /**
         * These values are camelCase field names, unlike the display-style strings in Screens and
         * Events.
         */
        public static class MetaData {
            public static final String CURATED_LIST_NAME = "curatedListName";
            public static final String ORDER_ID = "orderId";
        }
    }
}
