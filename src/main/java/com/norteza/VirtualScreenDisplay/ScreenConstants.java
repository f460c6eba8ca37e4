/*
 * Shared integer ids, grouped by purpose: activity ids, messages between activities, Handler what
 * codes, dialog ids, screen-capture data types and options-menu item ids. Groups overlap in value;
 * for example, DISMISS_SPINNER_PROGRESS_BAR and RETURNED_FRM_INFO_SCR are both 1, so a value has
 * meaning only within its group.
 */
package com.norteza.VirtualScreenDisplay;

import android.view.Menu;

public interface ScreenConstants {

  //Screen Ids
  static final int CONNECTION_ACT = 200;
  static final int VIRTUAL_ACT = 201;
  
  //Between Activity Messages
  static final int RETURNED_FRM_INFO_SCR = 1;

  //Handler message IDs
  static final int  SHOW_SPINNER_PROGRESS_BAR = 0;
  /**
   * Handler codes run without gaps from 0 to 22, so a new code can take 23 and stay distinct.
   */
  static final int  DISMISS_SPINNER_PROGRESS_BAR = 1;
  static final int  UPDATE_SERVER_LIST = 2;
  static final int  CLEAR_SERVER_LIST = 3;
  static final int  SEARCH_FINSHED = 4;
  static final int  SHOW_UNABLE_TO_CONNECT_ERROR = 5;
  static final int  HANDLE_ERROR_ON_MAIN_SCR = 6;
  static final int  SET_DATA_MGR = 7;
  static final int  SERVER_DENIED = 8;
  static final int  LIST_SEARCH_ITEM = 9;
  static final int  SHOW_FAIL_ALERT = 10;
  static final int  SHOW_IP_VALIDATION_FAILED = 11;
  static final int  SHOW_IP_PORT_VALIDATION_FAILED = 12;  
  static final int  CONNECT_TO_SERVER = 13;  
  static final int  LAUNCH_VIRTUAL_SCREEN = 14;
  static final int  SHOW_RECONNECT_DIALOG = 15;
  static final int  WIFI_NOT_AVAILABLE = 16;
  static final int  SHOW_USB_WAIT_PROGRESS_BAR = 17; 
  static final int  SERVER_SEND_ZERO_BYTE = 18;
  static final int  SHOW_FAIL_ALERT_USB = 19;
  static final int  WIFI_IS_DISABLED = 20;
  static final int  WIFI__NOT_CONNECTED = 21;
  static final int  RESTORE_AFTER_KILLING = 22;
  
  //Dialog IDs
  static final int DONE_DIALOG = 101;
  /**
   * Dialog ids lie between 101 and 103, above every Handler code and below the activity ids.
   */
  static final int SERVER_MODE_NOT_SUPPORTED = 103;
  static final int VERSION_MISMATCH = 102;
  
  static final int WIFI_AVAILABLE = 211;
  
  //ScreenCaps data types
  static final int IMAGE_DATA_EMPTY = 0;
  /**
   * Format tags for received screen data, from 0 for no data up to 4 for a raw pixel array.
   */
  static final int IMAGE_DATA_BMP = 1;
  static final int IMAGE_DATA_RLE = 2;
  static final int IMAGE_DATA_ME = 3;
  static final int IMAGE_DATA_PIXELS_ARRAY = 4;
    
	//menu IDs
	static final int ABOUT_MENU_ID = Menu.FIRST;
	/**
	 * Menu ids are offsets from Menu.FIRST; offsets 0 to 25 are each used once, except 9, which is
	 * unassigned.
	 */
	static final int ZOOM_MENU_ID = Menu.FIRST + 1;
	static final int PAN_MENU_ID = Menu.FIRST + 2;
	static final int DISCONNECT_MENU_ID = Menu.FIRST + 3;
	static final int CANCEL_MENU_ID = Menu.FIRST + 4;
	static final int HINTS_MENU_ID = Menu.FIRST + 5;
	static final int EXIT_MENU_ID = Menu.FIRST + 6;
	static final int KBD_SHOW_MENU_ID = Menu.FIRST +7;	
	static final int SETTINGS_MENU_ID = Menu.FIRST +8;
	static final int REFRESH_MENU_ID = Menu.FIRST +10;	
	static final int SCREENSHOT_MENU_ID = Menu.FIRST +11;
	static final int MOVE_WINDOWS_MENU_ID = Menu.FIRST +13;
  /**
   * Declaration order does not follow value order: FACEBOOK_MENU_ID is +12 and
   * ENTER_SERVER_MANUALLY is +15, so check the offsets, not the position, before adding an id.
   */
  static final int START_APPLICATION_MENU_ID = Menu.FIRST +14;
  static final int FACEBOOK_MENU_ID = Menu.FIRST +12;
  static final int DELETE_SERVER_MENU_ID = Menu.FIRST +16;
  static final int EDIT_SERVER_MENU_ID = Menu.FIRST +17;	
  static final int TELL_A_FRIEND_MENU_ID = Menu.FIRST+18;	
  static final int SUPPORT__MENU_ID = Menu.FIRST+19;
  static final int RATE_SERVER_MENU_ID = Menu.FIRST+20;
  static final int FAQ_SERVER_MENU_ID = Menu.FIRST+21;
  static final int REGISTER_MENU_ID = Menu.FIRST+22;
  static final int TRY_MENU_ID = Menu.FIRST+23;
  static final int ENTER_SERVER_MANUALLY = Menu.FIRST+15;
  static final int BY_ONLINE__MENU_ID = Menu.FIRST+24;
  static final int HIDE_MENU_ID = Menu.FIRST+25;
}
