/*
 * HTTP handlers for a web file manager over device storage. Each reads parameters from the raw
 * query string, mostly "id" as an absolute path plus "name" or "to", acts through java.io.File or
 * Commons IO, and returns bytes for the caller to send; downloadFile and imageViewer instead write
 * headers and body themselves. Mutating handlers answer "true", sometimes followed by a
 * URL-encoded path, on success and a readable message otherwise. The pseudo-ID SYSROOT stands for
 * the filesystem root so the folder tree can offer "/" beside the storage folders.
 */
package net.galletor.httpserver.actions;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import net.galletor.httpserver.Headers;
import net.galletor.httpserver.HttpExchange;
import net.galletor.httpserver.RequestUtil;
import net.galletor.httpserver.model.Document;
import net.galletor.httpserver.model.Folder;
import net.galletor.httpserver.util.FileAttributes;
import net.galletor.httpserver.util.FileUtil;
import net.galletor.httpserver.util.ImageUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class FileActions {
	/**
	 * Marker ID mapped back to "/" by getFolders and getFiles; it differs from "/" itself, which
	 * getFolders treats as a request for the top-level list.
	 */
	private static final String SYSROOT = "/SYSROOT";
	
	/**
	 * With no id or "/", returns fixed top-level entries; otherwise the direct subdirectories of
	 * id. Results are sorted by Folder's own ordering and serialized to JSON.
	 */
	public static byte[] getFolders(Context ctx, HttpExchange http){
		ArrayList<Folder> folders = new ArrayList<Folder>();
		try{
			String id = RequestUtil.getParameter(http.getRequestURI().getRawQuery(), "id");
			if(id == null || id.equals("/")) {
				String state = Environment.getExternalStorageState();
				File sdroot = null;
				Folder sdfolder = new Folder();
				if(Environment.MEDIA_MOUNTED.equals(state)){
					sdroot = Environment.getExternalStorageDirectory();
				}
				
				if(sdroot != null) {
					sdfolder.name = sdroot.getName();
					sdfolder.hasChildren = hasChildren(sdroot);
					sdfolder.id = sdroot.getAbsolutePath();
					// hasChildren is false when the directory cannot be listed or holds no
					// subdirectories, and that case is labelled as USB mounted.
					if(!sdfolder.hasChildren) {
						sdfolder.name += " (USB mounted)";
					}
				}else{
					// Placeholder entry so the client always receives at least one top-level
					// folder.
					sdfolder.name = "SDCard unavailable or USB mounted";
					sdfolder.hasChildren = false;
					sdfolder.id = "/";
				}
				
				folders.add(sdfolder);
				
				// Extra storage locations are listed only when their path exists.
				File sdext = new File("/sdcard-ext");
				Folder sdextFolder = new Folder();
				if(sdext.exists()) {
					sdextFolder.name = sdext.getName();
					sdextFolder.hasChildren = hasChildren(sdext);
					sdextFolder.id = sdext.getAbsolutePath();
					folders.add(sdextFolder);
				}
				// emmc folder /mnt/emmc
				File emmc = new File("/mnt/emmc");
				Folder emmcFolder = new Folder();
				if(emmc.exists()) {
					emmcFolder.name = emmc.getName();
					emmcFolder.hasChildren = hasChildren(emmc);
					emmcFolder.id = emmc.getAbsolutePath();
					folders.add(emmcFolder);
				}
				// emmc folder
				File emmc_2 = new File("/emmc");
				Folder emmc_2Folder = new Folder();
				if(emmc_2.exists()) {
					emmc_2Folder.name = emmc_2.getName();
					emmc_2Folder.hasChildren = hasChildren(emmc_2);
					emmc_2Folder.id = emmc_2.getAbsolutePath();
					folders.add(emmc_2Folder);
				}
				
				//Add system root folder
				File sysroot = new File("/");
				// new File never yields null, so the SYSROOT entry is always added, with
				// hasChildren set to true without listing "/".
				if(sysroot != null){
					Folder rootfolder = new Folder();
					if(sysroot != null){
						rootfolder.name = "SYSROOT";
						rootfolder.hasChildren = true;
						rootfolder.id = SYSROOT;
						folders.add(rootfolder);
					}
				}
				
			}else {
				if(id.equals(SYSROOT)) id = "/";
				File parent = new File(id);
				File[] files = parent.listFiles();
				// listFiles returns null for a missing, unreadable or non-directory path; treating
				// that as empty yields an empty list.
				if(files == null) files = new File[0];
				for(File f : files){
					if(f.isDirectory()){
						Folder folder = new Folder();
						folder.id = f.getAbsolutePath();
						folder.name = f.getName();
						folder.hasChildren = hasChildren(f);
						folders.add(folder);
					}
				}
			}
		}catch (Exception e) {
			Folder folder = new Folder();
			folder.id = "/";
			folder.name = e.toString() + ": " + e.getMessage();
			folder.hasChildren = false;
			
			folders.add(folder);
		}
		
		Collections.sort(folders);
		return Folder.listToJson(folders).getBytes();
	}
	
	/**
	 * Lists only regular files directly inside id, with size and date, sorted and serialized to
	 * JSON; subdirectories are left to getFolders.
	 */
	public static byte[] getFiles(Context ctx, HttpExchange http){
		String id = RequestUtil.getParameter(http.getRequestURI().getRawQuery(), "id");
		ArrayList<Document> docs = new ArrayList<Document>();
		
		if(id.equals(SYSROOT)) id = "/";
		File parent = new File(id);
		File[] files = parent.listFiles();
		if(files == null) files = new File[0];
		
		for(File f : files){
			if(f.isFile()){
				Document doc = new Document();
				doc.id = f.getAbsolutePath();
				doc.name = f.getName();
				doc.size = FileAttributes.getSize(f);
				doc.date = FileAttributes.getDate(f);
				
				docs.add(doc);
			}
		}
		
		Collections.sort(docs);
		return Document.toJSON(docs).getBytes();
	}
	
	public static byte[] addFile(Context ctx, HttpExchange http) throws IOException{
		String id = RequestUtil.getParameter(http.getRequestURI().getRawQuery(), "id");	
		
		
		// Default upload target when no id is given.
		if(id == null) id = "/sdcard";
		return FileUtil.uploadFile(ctx, http, id, null,false);
	}
	
	public static byte[] getProgress(Context ctx, HttpExchange http){
		return FileUtil.getProgress();
	}
	
	public static void downloadFile(Context ctx, HttpExchange http) throws IOException{
		String id = RequestUtil.getParameter(http.getRequestURI().getRawQuery(), "id");	
		File file = new File(id);
		
		if(file != null){
			String filename = null;
			Headers respHeaders = http.getResponseHeaders();
			Headers reqHeaders = http.getRequestHeaders();
			String agent = reqHeaders.getFirst("User-Agent");
			
			// The filename format in Content-Disposition depends on the User-Agent, tested in
			// order: MSIE, Safari, Firefox, then anything else.
			if(agent == null){
				respHeaders.add("Content-Disposition", "attachment;filename=\"" + file.getName() + "\"");
			}else{
				if(agent.indexOf("MSIE") >= 0){
					// URLEncoder.encode(" ") will return "+" instead of "%20"
					filename = URLEncoder.encode(file.getName()).replaceAll("\\+", "%20");
					respHeaders.add("Content-Disposition", "attachment;filename=" + filename);
				}else if(agent.indexOf("Safari") >= 0){
					respHeaders.add("Content-Disposition", "attachment;filename=\"" + file.getName() + "\"");
				}else if(agent.indexOf("Firefox") >= 0){
					filename = URLEncoder.encode(file.getName()).replaceAll("\\+", "%20");
					// Firefox receives the percent-encoded name in a filename* parameter instead
					// of a plain quoted name.
					respHeaders.add("Content-Disposition", "attachment;filename*=\"utf8''" + filename + "\"");
				}else{
					respHeaders.add("Content-Disposition", "attachment;filename=\"" + file.getName() + "\"");
				}
			}
			respHeaders.add("Content-Type", "application/octet-stream");
			// The length is announced from the file size before the body is copied, so the file
			// must not change size while it is streamed.
			http.sendResponseHeaders(200, FileAttributes.getSize(file));
			
			InputStream is = new FileInputStream(file);
			OutputStream os = http.getResponseBody();
			try {
				IOUtils.copy(is, os);
			}finally {
				is.close();
				os.close();
			}
		}	
	}
	
	/**
	 * Builds the path by joining id and name with "/" and replies "true" plus the URL-encoded
	 * absolute path, e.g. id /sdcard and name Music give "true%2Fsdcard%2FMusic".
	 */
	public static byte[] addFolder(Context ctx, HttpExchange http) throws IOException{
		String query = http.getRequestURI().getRawQuery();
		String parentId = RequestUtil.getParameter(query, "id");
		String name = RequestUtil.getParameter(query, "name");
		byte[] ret = null;
		try {
			File f = new File(parentId + "/" + name);
			if(f.exists()) {
				ret = ("Folder " +  name + " already exists.").getBytes();
			}else {
				// mkdir creates only the last path segment, so it fails when the parent is
				// missing.
				boolean success = f.mkdir();
				if(success) {
					ret = ("true" + URLEncoder.encode(f.getAbsolutePath())).getBytes();
				}else {
					ret = ("Folder " + name + " added failed: can not create new folder.").getBytes();
				}
			}
		}catch (Exception e) {
			ret = ("Folder " + name + " added failed: " + e.getMessage()).getBytes();
		}
		
		return ret;
	}
	
	public static byte[] deleteFolder(Context ctx, HttpExchange http) throws IOException{
		String query = http.getRequestURI().getRawQuery();
		String id = RequestUtil.getParameter(query, "id");
		byte[] ret = null;
		try {
			File f = new File(id);
			// Removes the directory recursively; any exception is reported as text instead of
			// "true".
			FileUtils.deleteDirectory(f);
			ret = "true".getBytes();
		}catch (Exception e) {
			ret = ("Folder " + id + " can't be deleted: " + e.getMessage()).getBytes();
		}
		
		return ret;
	}
	
	/**
	 * Deletes each ID independently; a failure does not stop the rest, and any failure replaces
	 * "true" with the collected messages.
	 */
	public static byte[] deleteFiles(Context ctx, HttpExchange http) throws IOException{
		String query = http.getRequestURI().getRawQuery();
		String id = RequestUtil.getParameter(query, "id");
		
		String[] ids = RequestUtil.toIDArray(id);
		boolean allSuccess = true;
		String info = "";
		
		for(String s : ids){
			try {
				File f = new File(s);
				if(!f.delete()) {
					info += "File " + s + " can't be deleted\r\n";
					allSuccess = false;
				}
			}catch (Exception e) {
				info += "File " + s + " can't be deleted: " + e.getMessage();
				allSuccess = false;
			}
		}
		
		return allSuccess ? "true".getBytes() : info.getBytes();
	}
	
	public static byte[] rename(Context ctx, HttpExchange http) throws IOException{
		String query = http.getRequestURI().getRawQuery();
		String id = RequestUtil.getParameter(query, "id");
		String newname = RequestUtil.getParameter(query, "name");
		File oldf = new File(id);
		// getFullPath keeps the trailing separator, so the new name stays in the same directory:
		// /sdcard/a.txt renamed to b.txt becomes /sdcard/b.txt.
		File newf = new File(FilenameUtils.getFullPath(oldf.getAbsolutePath()) + newname);
		byte[] ret = null;
		try {
			if(newf.exists()) {
				ret = (oldf.getName() + " rename failed: destination '" + newname+ "' already exists!").getBytes();
			}else {
				boolean success = oldf.renameTo(newf);
				if(success) {
					ret = ("true" + URLEncoder.encode(newf.getAbsolutePath())).getBytes();
				}else {
					ret = ("Folder " + id + " can't be renamed.").getBytes();
				}
			}
		}catch (Exception e) {
			ret = (oldf.getName() + " rename failed: " + e.getMessage()).getBytes();
		}
		
		return ret;
	}
	
	/**
	 * Checks every source name against the destination's entries first, so a name clash cancels
	 * the whole request before anything moves.
	 */
	public static byte[] move(Context ctx, HttpExchange http) throws IOException{
		String query = http.getRequestURI().getRawQuery();
		String id = RequestUtil.getParameter(query, "id");
		String destination = RequestUtil.getParameter(query, "to");
		
		try {
			String[] ids = RequestUtil.toIDArray(id);
			File dest = new File(destination);
			File[] fs = dest.listFiles();
			if(fs != null && fs.length > 0) {
				for(String s : ids) {
					for(int i = 0;i < fs.length;i ++) {
						if(new File(s).getName().equals(fs[i].getName())) {
							String ret = "Move failed: destination '" + fs[i].getName() + "' already exists, all move canceled!";
							return ret.getBytes();
						}
					}
				}
			}
			
			for(String s : ids){
				File origin = new File(s);
				// With createDestDir false the destination must already exist; an exception midway
				// leaves earlier items already moved.
				FileUtils.moveToDirectory(origin, dest, false);
			}
			
			return "true".getBytes();
		}catch (Exception e) {
			byte[] ret = ("Move " + id + " to " + destination + " failed: " + e.getMessage()).getBytes();
			return ret;
		}
	}
	
	/**
	 * Copies a single folder into the destination as a subdirectory of the same name, refusing
	 * when that name already exists there.
	 */
	public static byte[] copyFolder(Context ctx, HttpExchange http) throws IOException{
		String query = http.getRequestURI().getRawQuery();
		String id = RequestUtil.getParameter(query, "id");
		String destination = RequestUtil.getParameter(query, "to");
		byte[] ret = null;
		try {
			File dest = new File(destination);
			File[] fs = dest.listFiles();
			if(fs != null && fs.length > 0) {
				for(int i = 0;i < fs.length;i ++) {
					if(new File(id).getName().equals(fs[i].getName())) {
						ret = ("Paste folder failed: destination '" + fs[i].getName() + "' already exists!").getBytes();
						return ret;
					}
				}
			}
			File origin = new File(id);
			FileUtils.copyDirectoryToDirectory(origin, dest);
			
			return "true".getBytes();
		}catch (Exception e) {
			ret = ("Paste " + id + " to " + destination + " failed: " + e.getMessage()).getBytes();
			return ret;
		}
	}
	
	/**
	 * Uses the same all-or-nothing name check as move before copying each file into the
	 * destination.
	 */
	public static byte[] copyFile(Context ctx, HttpExchange http) throws IOException{
		String query = http.getRequestURI().getRawQuery();
		String id = RequestUtil.getParameter(query, "id");
		String destination = RequestUtil.getParameter(query, "to");
		
		try {
			String[] ids = RequestUtil.toIDArray(id);
			File dest = new File(destination);
			
			File[] fs = dest.listFiles();
			if(fs != null && fs.length > 0) {
				for(String s : ids) {
					for(int i = 0;i < fs.length;i ++) {
						if(new File(s).getName().equals(fs[i].getName())) {
							String ret = "Paste file failed: destination '" + fs[i].getName() + "' already exists, all actions canceled!";
							return ret.getBytes();
						}
					}
				}
			}
			
			for(String s : ids){
				File origin = new File(s);
				FileUtils.copyFileToDirectory(origin, dest);
			}
			
			return "true".getBytes();
		}catch (Exception e) {
			byte[] ret = ("Paste " + id + " to " + destination + " failed: " + e.getMessage()).getBytes();
			return ret;
		}
	}
	
	/**
	 * Both figures are whole megabytes.
	 */
	public static byte[] getSDCardInfo(Context ctx, HttpExchange http){
		String ret = "(Available: " + FileUtil.getSDCardFreeSize() + " MB"
					 + " / Total space: " + getSDCardSize() + " MB)";
		return ret.getBytes();
	}
	
	public static void imageViewer(Context ctx, HttpExchange http) throws IOException{
		String id = RequestUtil.getParameter(http.getRequestURI().getRawQuery(), "id");	
		
		File file = new File(id);
		// Sends raw image bytes with no Content-Type header, using the same close-in-finally
		// pattern as downloadFile.
		http.sendResponseHeaders(200, FileAttributes.getSize(file));
		InputStream is = new FileInputStream(file);
		OutputStream os = http.getResponseBody();
		try {
			IOUtils.copy(is, os);
		}finally {
			is.close();
			os.close();
		}
	}
	
	public static byte[] getImageSize(Context ctx, HttpExchange http) throws IOException{
		String id = RequestUtil.getParameter(http.getRequestURI().getRawQuery(), "id");	
		
		int[] wh = ImageUtil.getImageSize(id);
		// Reply format is "width|height", e.g. "640|480".
		String s = wh[0] + "|" + wh[1];
		
		return s.getBytes();
	}
	
	public static long getSDCardSize(){
		long sdCardSize = 0;
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			// Multiplied as longs, then integer-divided to MB: 1,000,000 blocks of 4096 bytes give
			// 4,096,000,000 bytes, which becomes 3906 MB; any failure leaves 0.
			sdCardSize = totalBlocks * blockSize / 1024 / 1024;
		}catch (Exception e) {}
		return sdCardSize;
	}
	
	/**
	 * True only when at least one subdirectory exists; plain files do not count, and an unlistable
	 * directory gives false.
	 */
	private static boolean hasChildren(File file) {
		File[] files = file.listFiles();
		if(files != null) {
			for(File f : files) {
				if(f.isDirectory()) {
					return true;
				}
			}
			return false;
		}else {
			return false;
		}
	}
	
	public static byte[] addFile4Ajax(Context ctx, HttpExchange http) throws IOException{
		String query = http.getRequestURI().getRawQuery();
		String id = RequestUtil.getParameter(query, "id");	
		String base64 = RequestUtil.getParameter(query, "base64");
		// Base64 decoding is requested only when the parameter is exactly "true".
		boolean isBase64 = "true".equals(base64);
		
		if(id == null) id = "/sdcard";
		return FileUtil.html5Upload(ctx, http, id, isBase64, null,false);
	}
	
	public static byte[] getHTML5UploadStatus(Context ctx, HttpExchange http) throws IOException{
		return FileUtil.getHTML5UploadStatus(ctx, http);
	}
}
