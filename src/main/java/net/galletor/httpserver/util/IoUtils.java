package net.galletor.httpserver.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

    /**
     * Copies 'length' bytes from an InputStream to an OutputStream. The
     * InputStream can also end without 'length' bytes being read.
     *
     * @return the number of bytes copied
     */
    public static long copyStream(InputStream in, OutputStream out, long length)
            throws IOException {
        // Reads in 4096-byte chunks. A short final read is handled by the limit check below.
        byte[] buffer = new byte[4096];
        long copied = 0;
        int b;

        while ((b = in.read(buffer)) != -1) {
            // When this chunk would pass the limit, only the remaining bytes are written. With
            // length 5000 and copied 4096, a full 4096-byte chunk writes 904 bytes and returns
            // 5000.
            if (copied + b > length) {
                b = (int) (length - copied);
                out.write(buffer, 0, b);
                return length;
            }
            out.write(buffer, 0, b);
            copied += b;
        }

        // If the stream ends first, fewer than length bytes are reported.
        return copied;
    }


    public static String getFileExtension(String f) {
        String ext = null;
        // Takes the text after the last dot, lower-cased, so "a.MP4" gives "mp4". A name with no
        // dot gives null.
        int i = f.lastIndexOf(".");

        if (i >= 0) {
            ext = f.substring(i + 1).toLowerCase();
        }

        return ext;
    }

	/** Check whether the device meets the requirement: API level 14 or higher, or a Motorola device. */
	public static boolean isSupportedDevice() {
		String manufacturer = Build.MANUFACTURER;
        String version = Build.VERSION.SDK;
        
        // The SDK level is a string and is parsed here. A non-numeric value throws
        // NumberFormatException.
        if(Integer.parseInt(version)>=Build.VERSION_CODES.ICE_CREAM_SANDWICH || "Motorola".equalsIgnoreCase(manufacturer)) {
        	return true;
        }
		return false;
	}


    public static boolean isRooted(Context context) {
        try {
            // The device counts as rooted when the su process can be started at all; it is
            // ended at once. Any exception, including a missing binary, gives false.
            Runtime.getRuntime().exec("su").destroy();
            return true;
        } catch (Exception e) {
            Log.v("RWD", e.toString());
        }
        return false;
    }

    public static final byte[] errorBytes(Exception e) {
        // A null message still produces a readable text. The bytes use the platform default
        // charset.
        return (e.getMessage() == null ? "Error: unknown reason." : "Error: " + e.getMessage()).getBytes();
    }


    public static String getMimeType(String f) {

        String type = null;
        String ext = getFileExtension(f);

        // A name with no extension, or with an extension not listed below, gets the generic binary
        // type.
        if (ext == null) {
            type = "application/octet-stream";
        } else {
            ext = ("." + ext);

            if (ext.equals(".ogv"))
                type = "video/ogg";
            else if (ext.equals(".ogg"))
                type = "audio/ogg";
            else if (ext.equals(".mp3"))
                type = "audio/x-mpeg";
            else if (ext.equals(".mp4"))
                type = "video/mp4";
            else if (ext.equals(".webm"))
                type = "video/webm";
            else if (ext.equals(".flv"))
                type = "video/flv";
            else if (ext.equals(".wmv"))
                type = "video/x-ms-wmv";
            else
                type = "application/octet-stream";
        }

        return type;
    }
}
