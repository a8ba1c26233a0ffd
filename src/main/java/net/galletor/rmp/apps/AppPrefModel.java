/*
 * Holds the lock switch and lock password that AppPreferences.getPref reads.
 */
package net.galletor.rmp.apps;

public class AppPrefModel {
	public boolean lockModeOn = false;
	public String password = "";
}
