package net.galletor.rmp.apps;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends SimpleAdapter {
	private ArrayList appInfos;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 *            the view's context
	 * @param data
	 *            A list of maps, each entry in the list corresponds to a view
	 *            to be displayed in the listView
	 * @param resource
	 *            The listView's layout file
	 * @param from
	 *            maps "from" key array
	 * @param to
	 *            maps "to" value array
	 */
	public AppListAdapter(Context context, List data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
	
	public void setAppInfos(ArrayList appInfos){
		this.appInfos = appInfos;
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		try {
			int index = Integer.parseInt(value);
			AppInfo info = (AppInfo)appInfos.get(index);
			v.setImageDrawable(info.icon);
		} catch (NumberFormatException nfe) {
			v.setImageURI(Uri.parse(value));
		}
	}
}
