/*
 * Receives file uploads for the embedded HTTP server, stores them in a given directory, and builds
 * folder paths under external storage. The form path, uploadFile, parses a multipart request and
 * reports progress and outcome through isFinished, progress and resultMsg. getProgress polls and
 * resets those fields. The HTML5 path, html5Upload, writes either multipart parts (binaryUpload)
 * or the request body (base64Upload), and leaves its outcome in HTML5_UPLOAD_STATUS for
 * getHTML5UploadStatus to hand out once. Outcomes read "true" or "false: reason", and an optional
 * listener runs only after "true", with its return value replacing the outcome. All this state is
 * static, so overlapping uploads share it.
 */
package net.galletor.httpserver.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.List;

import net.galletor.httpserver.HttpExchange;
import net.galletor.httpserver.Request;
import net.galletor.httpserver.RequestUtil;
import net.galletor.rmcommon.PrefModel;
import net.galletor.rmcommon.Preferences;

import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.decoder.Base64InputStream;

public class FileUtil {
	/**
	 * Parts up to 512 KB are kept in memory by DiskFileItemFactory, and larger ones are spooled to
	 * a temporary file.
	 */
	private static final int THRESHOLD_SIZE = 1024*512; 
	private static ProgressListener progressListener = new ProgressListener(){
		 public void update(long pBytesRead, long pContentLength, int pItems) {
			 // Whole-percent progress, e.g. 256000 of 1024000 bytes gives 25.
			 progress = pBytesRead * 100 / pContentLength;	
		 }
	};
	
	/**
	 * Form-upload state: uploadFile resets it at the start and sets isFinished last, and
	 * getProgress consumes it.
	 */
	public static volatile boolean isFinished = false;
	public static volatile long progress = 0;
	public static volatile String resultMsg="";
	/**
	 * Empty while an HTML5 upload is pending or after being read; otherwise "true", "false:
	 * reason", or the listener's result.
	 */
	private static volatile String HTML5_UPLOAD_STATUS="";
	/**
	 * Set before each write, so after a multi-part request it holds the last part's path.
	 */
	private static String LAST_FILE;
	
	/**
	 * Returns 10 MB (10485760 bytes) unless pref.donated is set; then it returns free external
	 * storage converted from whole MB back to bytes, e.g. 2048 MB gives 2147483648.
	 */
	public static long getMaxSize(Context context){
		long maxSize = 1024*1024*10; //max file size allowed to upload while pref.donated is false
		PrefModel pref = Preferences.getPref(context);
		if(pref.donated!=false){
			maxSize = FileUtil.getSDCardFreeSize()*1024*1024;
		}
		
		return maxSize;
	}

    @SuppressWarnings("deprecation")
	public static long getSDCardFreeSize() {
        long size = 0;
        try{
            StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            size = (long)fs.getBlockSize()*fs.getAvailableBlocks()/1048576;
        }catch(Exception e){
        }
        
        return size;
    } 
	
	/**
	 * Writes every non-form part into uploadPath and returns the outcome string's bytes. Without
	 * replaceExistFile, a taken name gets _1, _2 and so on after the full name, e.g. photo.jpg
	 * becomes photo.jpg_1. With it, the old file is deleted, and a failed delete aborts the
	 * request. An exception stops the remaining parts, but parts already written stay on disk.
	 */
	public static byte[] uploadFile(Context context, HttpExchange request, String uploadPath, FileUploadListener fileUploadListener, boolean replaceExistFile) throws IOException{
		DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setSizeThreshold(THRESHOLD_SIZE);                     //make sure the total threshold is THRESHOLD_SIZE+THRESHOLD_SIZE
		ServletFileUpload upload = new ServletFileUpload(factory);
		
		long maxSize = getMaxSize(context);
		upload.setSizeMax(maxSize);
		upload.setProgressListener(progressListener);
		// Reset before parsing so a poller does not see the previous upload's result or
		// percentage.
		isFinished = false;
		progress=0;
		resultMsg = "";
		
		try {
			ServletRequestContext  requestContext = new ServletRequestContext(new Request(request)); 
			List<DiskFileItem> list = upload.parseRequest(requestContext);
			if(list != null && list.size() != 0){
				for (DiskFileItem item : list){
					if (!item.isFormField()) {
						String fileName = FilenameUtils.getName(item.getName());
						File file = new File(uploadPath+"/"+fileName);
						int index=1;
						if(replaceExistFile==false){
							while(file.exists()){
								file = new File(uploadPath+"/"+fileName+"_"+index);
								index++;
							}
						}else{
							if(file.exists()){
								boolean result = file.delete();
								if(result==false){
									throw new Exception("The file already exists and can't be replaced!");
								}
							}
						}
						
						LAST_FILE = file.getAbsolutePath();
						
						item.write(file);
					}
				}
				
				// A request containing only form fields still counts as "true".
				resultMsg="true";
			}else{
				resultMsg="false: No files uploaded.";
			}
		} catch (Exception e) {
			request.getRequestBody().close();
			resultMsg="false: File uploaded failed: "+e.getMessage();
		} finally {
			// The listener runs only on success; its return value, or its exception's message,
			// becomes the final outcome.
			if(fileUploadListener!=null && "true".equals(resultMsg)){
				try{
					resultMsg = fileUploadListener.doAfterUploaded();
				}catch(Exception e){
					resultMsg = e.getMessage();
				}
			}
			
			// Set after the listener finishes, so getProgress never hands out the outcome before
			// it is final.
			isFinished = true;
		}
		
		return resultMsg.getBytes();
	}
	
	public static byte[] getProgress(){
		byte[] data;
		// A finished result is returned once, then the state returns to idle, so later calls
		// report "0% finished" until the next upload.
		if(isFinished==true){
			isFinished = false;
			progress = 0;
			
			String result = resultMsg;
			data = result.getBytes();
			resultMsg = "";
		}else{
			data = (progress+"% finished").getBytes();
		}
		
		return data;
	}
	
	public static String getLastUploadFile(){
		return LAST_FILE;
	}
	
	/**
	 * Always answers "true"; the real outcome must be fetched through getHTML5UploadStatus.
	 */
	public static byte[] html5Upload(Context context, HttpExchange request, String filePath, boolean isReader, FileUploadListener fileUploadListener, boolean replaceExistFile) throws IOException{
		if(isReader){
			base64Upload(context, request, filePath, replaceExistFile);
		}else{
			binaryUpload(context, request, filePath, replaceExistFile);
		}
		if(fileUploadListener!=null && "true".equals(HTML5_UPLOAD_STATUS)){
			try{
				HTML5_UPLOAD_STATUS = fileUploadListener.doAfterUploaded();
			}catch(Exception e){
				HTML5_UPLOAD_STATUS = e.getMessage();
			}
		}
		
		return "true".getBytes(); 
	}
	
	public static byte[] getHTML5UploadStatus(Context context, HttpExchange request) throws IOException{
		// Read-and-clear, so each outcome is delivered once and an empty answer means nothing is
		// ready.
		String result = HTML5_UPLOAD_STATUS;
		HTML5_UPLOAD_STATUS = "";
		return result.getBytes();
	}
	
	/**
	 * Same naming and replacement rules as uploadFile, but without a progress listener. The part
	 * name is URL-decoded first, e.g. my%20file.txt becomes my file.txt.
	 */
	public static void binaryUpload(Context context, HttpExchange request, String filePath, boolean replaceExistFile) throws IOException{
		DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setSizeThreshold(THRESHOLD_SIZE);                     //make sure the total threshold is THRESHOLD_SIZE+THRESHOLD_SIZE
		ServletFileUpload upload = new ServletFileUpload(factory);
		
		long maxSize = FileUtil.getMaxSize(context);
		upload.setSizeMax(maxSize);
		
		HTML5_UPLOAD_STATUS = "";
		
		try {
			ServletRequestContext  requestContext = new ServletRequestContext(new Request(request)); 
			List<DiskFileItem> list = upload.parseRequest(requestContext);
			if(list != null && list.size() != 0){
				for (DiskFileItem item : list){
					if (!item.isFormField()) {
						String fileName = FilenameUtils.getName(URLDecoder.decode(item.getName())); 
						File file = new File(filePath+"/"+fileName);
						int index=1;
						if(replaceExistFile==false){
							while(file.exists()){
								file = new File(filePath+"/"+fileName+"_"+index);
								index++;
							}
						}else{
							if(file.exists()){
								boolean result = file.delete();
								if(result==false){
									throw new Exception("The file already exists and can't be replaced!");
								}
							}
						}
						
						LAST_FILE = file.getAbsolutePath();
						
						item.write(file);
					}
				}
				
				HTML5_UPLOAD_STATUS="true";
			}else{
				HTML5_UPLOAD_STATUS="false: No files uploaded.";
			}
		} catch (Exception e) {
			request.getRequestBody().close();
			HTML5_UPLOAD_STATUS="false: File uploaded failed: "+e.getMessage();
		}
	}
	
	/**
	 * The target name comes from the UP-FILENAME header, URL-decoded and stripped of directories.
	 * The body is base64-decoded only when the query has byFileReader=true; otherwise it is stored
	 * as is.
	 */
	public static void base64Upload(Context context, HttpExchange request, String filePath, boolean replaceExistFile){
		InputStream in = null;
		HTML5_UPLOAD_STATUS = "";
		String query = request.getRequestURI().getRawQuery();
		String base64Reader = RequestUtil.getParameter(query, "byFileReader");
		String fileName = FilenameUtils.getName(URLDecoder.decode(request.getRequestHeaders().getFirst("UP-FILENAME")));
		
		if("true".equals(base64Reader)){
			in = new Base64InputStream(request.getRequestBody());
		}else{
			in = request.getRequestBody();
		}
		
		File file = new File(filePath+"/"+fileName);
		int index=1;
		if(replaceExistFile==false){
			while(file.exists()){
				file = new File(filePath+"/"+fileName+"_"+index);
				index++;
			}
		}else{
			if(file.exists()){
				boolean result = file.delete();
				if(result==false){
					HTML5_UPLOAD_STATUS="false: The file already exists and can't be replaced!";
					// Returns before reading the body, so nothing is written.
					return;
				}
			}
		}

		try{
			OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			try{
				// IOUtils.copy returns -1 past Integer.MAX_VALUE bytes; the count and the UP-SIZE
				// header are only logged.
				int copied = IOUtils.copy(in, out);

				Log.d("Remote Mobile", "copied: "+copied+" total: "+request.getRequestHeaders().getFirst("UP-SIZE"));
				
				out.flush();
			}finally{
				out.close();
			}
			
			HTML5_UPLOAD_STATUS="true";
		}catch(Exception e){
			HTML5_UPLOAD_STATUS = "false: Upload file "+fileName+" failed: "+e.getMessage();
		}
	}
	
	public static String getAppDir(){
		String externalStorageState = Environment.getExternalStorageState();
		// Null when external storage is not mounted; callers such as getWallPaperFolder pass that
		// null on.
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)){ 
			return null;
		}else{
			File fSDDir = Environment.getExternalStorageDirectory();
			if (fSDDir == null){ 
				return null;
			}else{
				// The trailing slash lets callers append subpaths directly.
				return fSDDir.getAbsolutePath()+"/AndroidDesktop/";
			}
		}
	}
	
	public static File getWallPaperFolder(){
		String path = getAppDir();
		if(path==null)return null;
		
		path+="WallPaper/";
		return new File(path);
	}
	
	public static File getDesktopFile(){
		String path = getAppDir();
		if(path==null)return null;
		
		path += "WallPaper/desktop.jpg";
		return new File(path);
	}
}
