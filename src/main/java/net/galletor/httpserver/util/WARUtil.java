/*
 * Holds a set of web files loaded once from a zip stream and serves them by request path, plus
 * gzip helpers for byte arrays. init stores a WARPackage deserialized from the zip's first entry
 * in a static field, and getData looks files up in its files map, so init must run before getData.
 * zipData and unzipData compress and decompress whole arrays in memory.
 */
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

public class WARUtil {
	private static WARPackage warPackage;
	
	public static void init(InputStream in) throws IOException{
		// Loads only when nothing is stored or the stored package has no files, so a failed load
		// with an empty map is retried on the next call.
		if(warPackage==null || warPackage.files.size()<=0){
			Log.d("Remote Mobile", "Init WAR package...");
			ZipInputStream zin = new ZipInputStream(in);
			
			warPackage = WARUtil.loadWAR(zin);
			Log.d("Remote Mobile", "WAR package inited.");
		}
	}
	
	private static WARPackage loadWAR(ZipInputStream zin){
		WARPackage war = null;
		try{
			// Only the first entry is read; it must hold one serialized WARPackage.
			zin.getNextEntry();
			ObjectInputStream objIn = new ObjectInputStream(zin);
			
			war = (WARPackage)objIn.readObject();
			
			zin.closeEntry();
		}catch(Exception e){
			Log.e("Remote Mobile", ErrorLog.getErrorMessage(e));
			war = new WARPackage();//prevent null pointer exception.
		}
		
		return war;
	}
	
	public static byte[] unzipData(byte[] data) throws IOException{
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		GZIPInputStream zin = new GZIPInputStream(bin);
		
		// A bad gzip header throws here, while a read error later in the data yields null.
		return readBytesFromInputStream(zin);
	}
	
	public static byte[] zipData(byte[] data) throws IOException{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		GZIPOutputStream zout = new GZIPOutputStream(bout);
		
		zout.write(data);
		// finish writes the gzip trailer, which is needed before toByteArray gives a complete
		// stream.
		zout.finish();
		zout.close();
		
		return bout.toByteArray();
	}
	
	public static byte[] getData(String filePath){
		// "/" maps to the entry page, and the leading slash is stripped to form the map key, e.g.
		// /css/a.css looks up css/a.css. An unknown path returns null.
		if(filePath.equals("/")){
			filePath = "/MobileDesktop.html";//default, entry point
		}
		
		if(filePath.startsWith("/"))filePath = filePath.substring(1);
		
		byte[] data = warPackage.files.get(filePath);

		return data; 
	}
	
	private static byte[] readBytesFromInputStream(InputStream in){
		try {
			BufferedInputStream bin = new BufferedInputStream(in, 8192);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			
			byte[] buf = new byte[8192];
			int len= 0;
			// Reads in 8 KB chunks until end of stream, and returns null on any IOException.
			while((len=bin.read(buf))>=0){
				bout.write(buf, 0, len);
			}
			
			return bout.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
