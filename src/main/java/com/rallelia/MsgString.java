/*
 * Provides text constants read from the resource bundle com.rallelia.pos.PosRes for the JVM
 * default locale when the interface is first initialised. DeviceService takes its service
 * description from here, and each CP_ constant reads the string under its matching CP_..._KEY. A
 * missing bundle or key throws MissingResourceException during initialisation, which surfaces as
 * ExceptionInInitializerError on first use of any constant, including through DeviceService.
 */
package com.rallelia;

import java.util.Locale;
import java.util.ResourceBundle;

public interface MsgString {

	/**
	 * The locale is fixed when the interface initialises; changing the default locale later does
	 * not reload these strings.
	 */
	final static ResourceBundle lrb=ResourceBundle.getBundle("com.rallelia.pos.PosRes", Locale.getDefault());

	/**
	 * Static fields initialise in textual order, so lrb must stay declared above every constant
	 * that reads from it.
	 */
	final static String DEVICE_SERVICE_DESCRIPTION =  lrb.getString("DEVICE_SERVICE_DESCRIPTION_KEY");

	/**
	 * These values are computed at run time rather than being compile-time constants, so each use
	 * reads the field and triggers interface initialisation.
	 */
	final static public String CP_437_STRING = lrb.getString("CP_437_KEY");
	final static public String CP_737_STRING = lrb.getString("CP_737_KEY");
	final static public String CP_775_STRING = lrb.getString("CP_775_KEY");
	final static public String CP_850_STRING = lrb.getString("CP_850_KEY");
	final static public String CP_852_STRING = lrb.getString("CP_852_KEY");
	final static public String CP_855_STRING = lrb.getString("CP_855_KEY");
	final static public String CP_857_STRING = lrb.getString("CP_857_KEY");
	final static public String CP_858_STRING = lrb.getString("CP_858_KEY");
	final static public String CP_860_STRING = lrb.getString("CP_860_KEY");
	final static public String CP_862_STRING = lrb.getString("CP_862_KEY");
	final static public String CP_863_STRING = lrb.getString("CP_863_KEY");
	final static public String CP_864_STRING = lrb.getString("CP_864_KEY");
	final static public String CP_865_STRING = lrb.getString("CP_865_KEY");
	final static public String CP_866_STRING = lrb.getString("CP_866_KEY");
	final static public String CP_874_STRING = lrb.getString("CP_874_KEY");
	final static public String CP_932_STRING = lrb.getString("CP_932_KEY");
	final static public String CP_936_STRING = lrb.getString("CP_936_KEY");
	final static public String CP_949_STRING = lrb.getString("CP_949_KEY");
	final static public String CP_950_STRING = lrb.getString("CP_950_KEY");
	final static public String CP_1250_STRING = lrb.getString("CP_1250_KEY");
	final static public String CP_1251_STRING = lrb.getString("CP_1251_KEY");
	final static public String CP_1252_STRING = lrb.getString("CP_1252_KEY");
	final static public String CP_1253_STRING = lrb.getString("CP_1253_KEY");
	final static public String CP_1254_STRING = lrb.getString("CP_1254_KEY");
	final static public String CP_1255_STRING = lrb.getString("CP_1255_KEY");
	final static public String CP_1256_STRING = lrb.getString("CP_1256_KEY");
	final static public String CP_1257_STRING = lrb.getString("CP_1257_KEY");
	final static public String CP_1258_STRING = lrb.getString("CP_1258_KEY");
	final static public String CP_28597_STRING = lrb.getString("CP_28597_KEY");
	final static public String CP_28598_STRING = lrb.getString("CP_28598_KEY");
	final static public String CP_65001_STRING = lrb.getString("CP_65001_KEY");

}
