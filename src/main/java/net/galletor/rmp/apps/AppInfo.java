package net.galletor.rmp.apps;

import android.graphics.drawable.Drawable;

import java.util.Date;

public class AppInfo implements Comparable {
	public String packageName;
	public String label;
	public String versionName;
	public Drawable icon;
	public int priority;
	public Date installDate;
	
	/**
     * Default sort by the application label
     * @param compare The compare object
     */
    public int compareByLabel(AppInfo compare){
    	return this.label.toUpperCase().compareTo(compare.label.toUpperCase());
    }

	@Override
	public int compareTo(Object compare) {
		return this.compareByLabel((AppInfo)compare);  //sort by label
	}
}
