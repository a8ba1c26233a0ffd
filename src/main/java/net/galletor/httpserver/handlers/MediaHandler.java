/*
 * Opens the device file named by the id parameter in whichever app handles ACTION_VIEW for it.
 * Replies true once the activity is started, or a text message when the file is missing or the
 * launch throws.
 */
package net.galletor.httpserver.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.galletor.config.ErrorLog;
import net.galletor.httpserver.HttpExchange;
import net.galletor.httpserver.RequestUtil;

import java.io.File;

public class MediaHandler
{
	public static byte[] playMedia(Context context, HttpExchange request)
	{
		String query = request.getRequestURI().getRawQuery();
		String filePath = RequestUtil.getParameter(query, "id");

		try{
			File file = new File(filePath);
			if (!file.exists())
				return ("Play media file: " + filePath + " not exists").getBytes();

			final Intent playIntent = new Intent(Intent.ACTION_VIEW);
			String fileName = file.getName();
			if(fileName.endsWith(".3gp") || fileName.endsWith(".mp4"))
				playIntent.setDataAndType(Uri.fromFile(file), "video/*");
			else
				playIntent.setDataAndType(Uri.fromFile(file), "audio/*");

			// A Context that is not an Activity can start an activity only with
			// FLAG_ACTIVITY_NEW_TASK set.
			playIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(playIntent);
		}catch(Exception ex){
			return ("Play media file " + filePath + " failed: "
					+ ErrorLog.getErrorMessage(ex)).getBytes();
		}

		return "true".getBytes();
	}
}
