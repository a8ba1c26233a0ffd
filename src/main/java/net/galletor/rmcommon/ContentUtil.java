/*
 * Loads bundled HTML text resources as styled text and shows such text in a dialog. Each getter
 * opens one raw resource, reads it whole into a string with IOUtils and parses it with
 * Html.fromHtml. If reading or parsing throws, the exception is swallowed and a fixed error
 * message is returned instead. The stream is closed in every case. showDialog takes any
 * CharSequence, typically one of these results, and shows it in a dialog whose links can be
 * tapped.
 */
package net.galletor.rmcommon;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;

import net.galletor.httpserver.actions.RegUtil;
import net.galletor.rmp.R;

import org.apache.commons.io.IOUtils;

public class ContentUtil {
	public static CharSequence getHelp(Context context) {
		InputStream in;
		// The static PrefModel.forAmazon flag is read on every call, so changing it switches which
		// variant later calls load.
		if (PrefModel.forAmazon) {
			in = context.getResources().openRawResource(R.raw.web_desktop_help_amazon);
		} else {
			in = context.getResources().openRawResource(R.raw.web_desktop_help);
		}
		// This fallback is what the caller gets when toString or fromHtml throws, since the empty
		// catch leaves it unchanged.
		CharSequence content = "Error occured to get help content!";
		
		try {
			content = Html.fromHtml(IOUtils.toString(in));
		} catch (Exception e) {
		} finally {
			// Runs after success or failure, so the raw resource stream is released either way;
			// closeQuietly ignores errors from close.
			IOUtils.closeQuietly(in);
		}
		
		return content;
	}
	
	public static CharSequence getFTPHelp(Context context) {
		InputStream in = context.getResources().openRawResource(R.raw.ftp_help);
		CharSequence content = "Error occured to get help content!";
		
		try {
			content = Html.fromHtml(IOUtils.toString(in));
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(in);
		}
		
		return content;
	}
	
	public static CharSequence getAbout(Context context) {
		InputStream in;
		if (PrefModel.forAmazon) {
			in = context.getResources().openRawResource(R.raw.about_amazon);
		} else {
			in = context.getResources().openRawResource(R.raw.about);
		}
		
		CharSequence content = "Error occured to get help content!";
		
		try {
			String htm = IOUtils.toString(in);
			// The product code is fetched inside the try, so a failure here also yields the
			// fallback message.
			String code = RegUtil.getProdCode(context);
			// Only the first "{key}" in the about text is replaced; the braces are escaped because
			// replaceFirst takes a regular expression.
			content = Html.fromHtml(htm.replaceFirst("\\{key\\}", code));
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(in);
		}
		
		return content;
	}
	
	public static CharSequence getDonateGuide(Context context) {
		InputStream in = context.getResources().openRawResource(R.raw.donate_guide);
		CharSequence content = "Error occured to get help content!";
		
		try {
			content = Html.fromHtml(IOUtils.toString(in));
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(in);
		}
		
		return content;
	}
	
	public static CharSequence getWhatsNew(Context context) {
		InputStream in = context.getResources().openRawResource(R.raw.whatsnew);
		CharSequence content = "Error occured to get help content!";
		
		try {
			String htm = IOUtils.toString(in);
			content = Html.fromHtml(htm);
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(in);
		}
		
		return content;
	}
	
	public static CharSequence getBridgeDesc(Context context) {
		InputStream in = context.getResources().openRawResource(R.raw.bridge_desc);
		CharSequence content = "Error occured to get help content!";
		
		try {
			content = Html.fromHtml(IOUtils.toString(in));
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(in);
		}
		
		return content;
	}
	
	public static void showDialog(Context context, String title, CharSequence content) {
		View view = View.inflate(context, R.layout.about, null);
		TextView textView = (TextView) view.findViewById(R.id.message);
		// LinkMovementMethod makes links in the HTML content respond to taps; without it they
		// would show but not open.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(content);
		
		new AlertDialog.Builder(context)
		.setIcon(R.drawable.logo)
		.setTitle(Html.fromHtml(title))
		.setView(view)
		.show();
	}
}
