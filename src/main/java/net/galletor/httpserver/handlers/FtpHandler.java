/*
 * Answers web requests about the device's FTP server. getFtpUrl starts FTPService and returns an
 * ftp URL with the fixed user admin, the stored password when one is set, the host the client
 * addressed and the stored port. getFtpPage embeds the same URL, HTML-escaped, in a message and
 * does not start the service; stopFtpService stops it. While the bridge preference is on, the
 * first two return fixed replies and read no FTP settings.
 */
package net.galletor.httpserver.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import net.galletor.httpserver.HttpExchange;
import net.galletor.httpserver.util.IPUtil;
import net.galletor.rmcommon.Preferences;
import net.galletor.rmp.ftp.FTPService;
import net.galletor.rmp.ftp.FtpSettings;
import net.galletor.rmp.ftp.FtpSettingsStore;

public class FtpHandler
{
	public static byte[] getFtpUrl(Context context, HttpExchange request) {
		if(Preferences.getPref(context).bridgeEnabled)
			return "/FTPPrompt.json".getBytes();
		else
		{
			FtpSettings ftpSettings = FtpSettingsStore.load(context);

			Intent serviceIntent = new Intent(context, FTPService.class);
			// startService returns before the service is running. The 2000 ms sleep below holds
			// back the reply for that long and blocks this request thread.
			context.startService(serviceIntent);

			String realHost = getRequestHost(context, request);
			StringBuilder stringBuilder = new StringBuilder("");
			stringBuilder.append("ftp://admin");
			if(ftpSettings.password != null && ftpSettings.password.length() > 0)
				stringBuilder.append(":").append(ftpSettings.password);
			stringBuilder.append("@").append(realHost)
					.append(":").append(ftpSettings.port);

			SystemClock.sleep(2000);

			return stringBuilder.toString().getBytes();
		}
	}

	public static byte[] getFtpPage(Context context, HttpExchange request) {
		if(Preferences.getPref(context).bridgeEnabled)
			return "<font style='font-size:11px;font-family: tahoma, arial,helvetica,sans-serif'>This feature cannot works in bridge mode.</font>".getBytes();
		else
		{
			FtpSettings ftpSettings = FtpSettingsStore.load(context);

			StringBuilder stringBuilder = new StringBuilder("");
			stringBuilder.append("ftp://admin");
			if(ftpSettings.password != null && ftpSettings.password.length() > 0)
				stringBuilder.append(":").append(ftpSettings.password);

			String realHost = getRequestHost(context, request);
			stringBuilder.append("@").append(realHost)
					.append(":").append(ftpSettings.port);

			// The URL is escaped once and placed both in the href attribute and in the visible
			// text.
			String ftpUrl = TextUtils.htmlEncode(stringBuilder.toString());
			String html = "<font style='font-size:11px;font-family: tahoma, arial,helvetica,sans-serif'>" +
					"Can't navigate FTP site within Web Desktop for IE/Safari browser, please click <a href='" +
					ftpUrl + "' target='_blank'>here</a> to navigate it in new browser." +
					" <br><br>For Safari browser, sometimes you need type " + ftpUrl + " in new browser manually.</font>";

			return html.getBytes();
		}
	}

	public static byte[] stopFtpService(Context context, HttpExchange request) {
		Intent stopIntent = new Intent(context, FTPService.class);
		context.stopService(stopIntent);

		return "true".getBytes();
	}

	private static String getRequestHost(Context context, HttpExchange request) {
		// A header such as phone.lan:8080 becomes phone.lan, while a colon at position 0 is left
		// in place. Without a Host header, the device's local IP from IPUtil is used instead.
		String host = request.getRequestHeaders().getFirst("Host");
		if(host != null){
			// Remove port from host
			int pos = host.indexOf(":");
			if(pos > 0)
				host = host.substring(0, pos);
		}else
			host = IPUtil.getLocalIpAddress(context);

		return host;
	}
	
}
