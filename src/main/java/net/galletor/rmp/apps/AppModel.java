/*
 * Describes one installed app; compareTo orders apps by name, ignoring case by comparing
 * upper-cased names.
 */
package net.galletor.rmp.apps;

import android.graphics.drawable.Drawable;

import java.util.Date;

public class AppModel implements Comparable<AppModel>{
	public String name;
	public String version;
	public String pname;
	public Drawable icon;
	public int size;
	
	public Date updateDate;

	public int compareTo(AppModel m) {
		return this.name.toUpperCase().compareTo(m.name.toUpperCase());
	}
}
