package net.galletor.httpserver.actions;

import android.content.Context;
import android.content.Intent;

import net.galletor.httpserver.HttpExchange;
import net.galletor.httpserver.util.IPUtil;
import net.galletor.rmp.ftp.FtpSettings;
import net.galletor.rmp.ftp.FtpSettingsStore;
import net.galletor.rmp.ftp.FTPService;

public class FTPActions {
	public static byte[] openFTP(Context ctx, HttpExchange http) {
		
		Intent intent = new Intent(ctx, FTPService.class);
		ctx.startService(intent);
		FtpSettings pref = FtpSettingsStore.load(ctx);
		StringBuilder sb = new StringBuilder("");
		sb.append("ftp://admin");
		if(pref.password != null && pref.password.length() > 0){
			sb.append(":").append(pref.password);
		}
		sb.append("@").append(IPUtil.getLocalIpAddress(ctx)).append(":").append(pref.port);
		
		return sb.toString().getBytes();
	}
	
	public static byte[] promptFTP(Context ctx, HttpExchange http) {
		FtpSettings pref = FtpSettingsStore.load(ctx);
		StringBuilder sb = new StringBuilder("");
		sb.append("ftp://admin");
		if(pref.password != null && pref.password.length() > 0){
			sb.append(":").append(pref.password);
		}
		sb.append("@").append(IPUtil.getLocalIpAddress(ctx)).append(":").append(pref.port);
		
		String ftpstr = sb.toString();
		String output = "<font style='font-size:11px;font-family: tahoma, arial,helvetica,sans-serif'>Can't navigate FTP site within Web Desktop for IE/Safari browser, please click <a href='%s' target='_blank'>here</a> to navigate it in new browser. <br><br>For Safari browser, sometimes you need type %s in new browser manually.</font>";
		// Both placeholders receive the same URL: one as the link target, one as text to type by
		// hand.
		output = String.format(output, ftpstr, ftpstr);
		return output.getBytes();
	}
	
	public static byte[] stopFTP(Context ctx, HttpExchange http) {
		Intent intent = new Intent(ctx, FTPService.class);
		// Replies "true" whatever stopService returns.
		ctx.stopService(intent);
		
		return "true".getBytes();
	}
}
