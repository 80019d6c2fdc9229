/*
 * App-wide constants: the app name, dialog ids, broadcast keys for showing or hiding dialogs, and
 * numeric ids of the tabs.
 */
package com.norteren.utils;

public class Constants {
	public static final String APPNAME = "jikenews";
	
	public static final int DIALOG = 1;
	
	/**
	 * Evaluates to 3.
	 */
	public static final int SEARCH_DIALOG_ID = DIALOG + 2;
	
	public static final String SHOW_DIALOG = "jike_show_dialog";
    public static final String HIDE_DIALOG = "jike_hide_dialog";
    public static final String DIALOG_TYPE_ID_KEY = "jike_dialog_type_id";
    public static final String DIALOG_HASHCODE_KEY = "jike_dialog_hashcode";
    
    /**
     * Tab ids run from 1 to 4.
     */
    public static final int TAB_CITY = 4;
    public static final int TAB_SEARCH = 3;
    public static final int TAB_TIME = 2;
    public static final int TAB_FOCUS = 1;
}
