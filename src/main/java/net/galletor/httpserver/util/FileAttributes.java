package net.galletor.httpserver.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Size and last change date of a file, as shown in the file listing.
 */
public class FileAttributes {
	
	/** The length of the file in bytes, 0 when it does not exist. */
	public static long getSize(File file) {
		return file.length();
	}
	
	/** The last change time of the file as "yyyy-MM-dd HH:mm". */
	public static String getDate(File file) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(file.lastModified()));
	}
}
