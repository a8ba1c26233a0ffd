/*
 * Plain holder of settings: the static fields are build-wide flags, and the instance field values
 * are the defaults Preferences uses.
 */
package net.galletor.rmcommon;

public class PrefModel {
	public static final boolean isDev = false;
	public static boolean forAmazon = false;
	
	
	/**
	 * Compared with the stored last_version in Preferences.showWhatsNew to decide whether release
	 * notes are shown.
	 */
	public static final int currentVersion = 43;
	
	public boolean SSLEnabled = false;
	public int port = 8999;
	public String password = "";
	public boolean bridgeEnabled = false;
	public String account = "";
	
	public int timeout = 30;
	public boolean autoStart = false;
	public String autoStartSSID = "";
	public boolean publicWebCam = false;
	
	public boolean soundNotification = false;
	
	public boolean donated = true;
	
	public String colorMode = "rgb";
	
	public long installTime = 0;
}
