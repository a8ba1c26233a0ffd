/*
 * Runs logcat in dump mode, which prints the buffered log and exits, and returns that output as
 * the response body with each line ended by the system line separator.
 */
package net.galletor.httpserver.handlers;

import android.content.Context;

import net.galletor.httpserver.HttpExchange;
import net.galletor.httpserver.RequestUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogHandler
{
	public static byte[] getLogcat(Context context, HttpExchange request)
	{
		// Get logcat
		BufferedReader bufferedReader = null;
		try{
			String filter = RequestUtil.getParameter(
					request.getRequestURI().getRawQuery(), "tag");
			Process process = null;
			// With a non-blank tag, the filter specs keep error-level AndroidRuntime entries and
			// every level of that tag, and *:S silences all other tags. A blank or missing tag
			// dumps everything.
			if (filter != null && filter.trim().length() > 0) {
				process = Runtime.getRuntime().exec(
						new String[] { "logcat", "-d", "AndroidRuntime:E", filter.trim() + ":V", "*:S" });
			} else {
				process = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });
			}
			bufferedReader = new BufferedReader(new InputStreamReader(process
					.getInputStream()));
			StringBuilder info = new StringBuilder();
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				info.append(line).append(System.getProperty("line.separator"));
			}
			String content = info.toString();
			return content.getBytes();
		}catch(IOException ex){
			String logs = "Can't get logs: ";
			if(ex.getMessage() == null)
				logs += "unknown reason";
			else
				logs += ex.getMessage();

			return logs.getBytes();
		}finally{
			// The reader is closed whether or not reading failed. An error while closing is
			// ignored, so it cannot replace the reply.
			if(bufferedReader != null){
				try{
					bufferedReader.close();
				}catch(IOException ex){

				}
			}
		}
	}
	
}
