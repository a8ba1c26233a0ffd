/*
 * Reads the raw help resource as a string and renders it as HTML for the app manager's help
 * dialog.
 */
package net.galletor.rmp.apps;

import android.content.Context;
import android.text.Html;

import java.io.InputStream;

import net.galletor.rmp.R;

import org.apache.commons.io.IOUtils;

public class HelpLoader {
	
	/**
	 * Load help information from the raw app_manage_help resource
	 * @return CharSequence help information
	 */
	public static CharSequence loadHelpText(Context context){
		InputStream helpstream = context.getResources().openRawResource(R.raw.app_manage_help);
		// This text is returned if reading or parsing throws; the stream is closed in every case.
		CharSequence helpmessage = "Error occured to get help content!";
		try {
			helpmessage = Html.fromHtml(IOUtils.toString(helpstream));
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(helpstream);
		}
		return helpmessage;
	}
}
