/*
 * Loads the app-management help HTML as styled text, returning a fixed error message if reading or
 * parsing throws; the stream is closed either way.
 */
package net.galletor.rmp.apps;

import android.content.Context;
import android.text.Html;

import java.io.InputStream;

import net.galletor.rmp.R;

import org.apache.commons.io.IOUtils;

public class ContentUtil {
	public static CharSequence getHelp(Context context) {
		InputStream in = context.getResources().openRawResource(R.raw.app_manage_help);
		CharSequence content = "Error occured to get help content!";
		
		try {
			content = Html.fromHtml(IOUtils.toString(in));
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(in);
		}
		
		return content;
	}
}
