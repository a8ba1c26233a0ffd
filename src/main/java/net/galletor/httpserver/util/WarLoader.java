package net.galletor.httpserver.util;

import android.util.Log;

import net.galletor.config.ErrorLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;

public class WarLoader {
	/**
	 * One package is shared by all callers. It stays null until loadWarPackage runs.
	 */
	private static WARPackage warPackage;
	
	public static void loadWarPackage(InputStream warIn) {
		// A non-empty package is kept and the new stream is not read. An empty package, as left by
		// a failed read, lets a later call try again.
		if(warPackage != null && warPackage.files.size() > 0) {
			return;
		}
		
		Log.v("RWD", "Init WAR package...");
		ZipInputStream zipIn = new ZipInputStream(warIn);
		warPackage = readWarPackage(zipIn);
		Log.v("RWD", "WAR package inited.");
	}
	
	private static WARPackage readWarPackage(ZipInputStream zin) {
		WARPackage warPack;
		try {
			// Only the first zip entry is read, and it must hold a single serialized WARPackage.
			zin.getNextEntry();
			ObjectInputStream in = new ObjectInputStream(zin);
			warPack = (WARPackage)in.readObject();
			zin.closeEntry();
		} catch (Exception e) {
			Log.e("RWD", ErrorLog.getErrorMessage(e));
			warPack = new WARPackage();
		}
		return warPack;
	}
	

	/**
	 * Returns the specified resource from the loaded WAR package.
	 * The root path "/" is mapped to MobileDesktop.html.
	 * 
	 * @param name the file name
	 */
	public static byte[] getResource(String name) {
		// Only the exact root path is mapped. Other paths ending in "/" are looked up as they
		// stand.
		if (name.equals("/")) {
			name = "/MobileDesktop.html";
		}
		
		// Keys are stored without the leading slash, so "/MobileDesktop.html" looks up
		// "MobileDesktop.html". An unknown name returns null.
		String fileKey = name.startsWith("/")?name.substring(1):name;
		return warPackage.files.get(fileKey);
	}
	
	/** 
     * Uncompress gzipped data from a byte array into another byte array
     * 
     * @param compressed
     *            byte array which contains gzipped data
     * @return byte array containing uncompressed data
     */
    public static byte[] gunzip(final byte[] compressed) throws IOException {
              byte[] buf = null;
              GZIPInputStream gzi = new GZIPInputStream(new ByteArrayInputStream(compressed));
              
              // readStream returns null on a read error; that is thrown here as corrupt data.
              buf = readStream(gzi);
              if (buf == null) throw new IOException("Corrupt or truncated gzip data");
              
              return buf;
          }              
              
          private static byte[] readStream(InputStream is)
          {
              try
              {
	              
		             BufferedInputStream in = new BufferedInputStream(is,8192);
	            	 ByteArrayOutputStream outByteArray = new ByteArrayOutputStream();
	              
					  // Transfer bytes from in to out
					  final int BUFFER_SIZE = 8192;
					  byte[] buf = new byte[BUFFER_SIZE];
					  
					  int len;
					  // Reading stops only when read returns -1. A zero-length read writes
					  // nothing.
					  while ((len = in.read(buf)) >= 0) {
						  outByteArray.write(buf, 0, len);
					  }
					  return outByteArray.toByteArray();
					  
				  }catch(IOException e){}
	              return null;
          }


	/** 
	 * Gzip compress a byte array 
	 * 
	 * @param uncompressed
	 *            byte array which holds uncompressed data
	 * @return byte array containing gzipped data
	 * @throws IOException
	 */
	public static byte[] gzip(final byte[] uncompressed) throws IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(byteOut);
		out.write(uncompressed);
		// finish writes the remaining deflated data and the gzip trailer before the bytes are
		// taken from byteOut.
		out.finish();//important!!!
		out.close();
		return byteOut.toByteArray();
	}

}
