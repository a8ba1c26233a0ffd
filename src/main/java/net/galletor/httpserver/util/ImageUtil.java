/*
 * Decodes images with Android's BitmapFactory. Each bitmap method first reads only the image
 * bounds through getImageSize, derives an integer inSampleSize from them, and then decodes a
 * reduced bitmap. The contact methods also resize the result to a fixed square. Exceptions and
 * OutOfMemoryError are swallowed, giving {-1, -1} sizes or a null bitmap. saveWallpaper copies a
 * stream to the desktop file path from FileUtil.
 */
package net.galletor.httpserver.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import net.galletor.config.ErrorLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ImageUtil {
	/**
	 * Returns {width, height}, or {-1, -1} if the file cannot be opened or read.
	 */
	public static int[] getImageSize(String path) {
		int[] imageSize = new int[]{-1, -1};
		try{
			FileInputStream in = new FileInputStream(path);
			try{
				imageSize = getImageSize(in);
			}finally{
				in.close();
			}
			return imageSize;
		}catch(Exception e){
		}catch(OutOfMemoryError e){
			  return imageSize;
		  }
		
		return imageSize;
	}
	
	public static int[] getImageSize(InputStream in) {
		int[] imageSize = new int[]{-1, -1};
			try{
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Only the header is parsed, so no pixel memory is allocated; on a decode failure
				// outWidth and outHeight stay -1.
				options.inJustDecodeBounds = true;
				
				BitmapFactory.decodeStream(in, null, options);
				
				imageSize[0] = options.outWidth;
				imageSize[1] = options.outHeight;
			}catch(Exception e){
			}catch(OutOfMemoryError e){
				return imageSize;
			}
			
			return imageSize;
		}
	
	public static Bitmap createBitmapByScale(Context context, String filePath){
		Bitmap result = null;
		int width = context.getWallpaperDesiredMinimumWidth();
		int height = context.getWallpaperDesiredMinimumHeight();
		try{
			// Falls back to 1024x768 when the system reports no desired wallpaper size.
			if(width<=0)width=1024;
			if(height<=0)height=768;
			
			int[] imageSizes = getImageSize(filePath);
			if(imageSizes==null || imageSizes[0]==-1 || imageSizes[1]==-1) return null;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Integer ratio to the wallpaper size, e.g. a 4000x2000 image on 1024x768 gives min(3,
			// 2) = 2. A value of 1 or less decodes at full size.
			options.inSampleSize = Math.min(imageSizes[0]/width, imageSizes[1]/height);
			
			FileInputStream in = new FileInputStream(filePath);
			try{
				result = BitmapFactory.decodeStream(in, null, options);
			}finally{
				in.close();
			}
			
			return result; 
		}catch(Exception e){
		}catch(OutOfMemoryError e){
		}
		
		return result; 
	}
	
	
	/**
	 * The stream is read twice, so it must support reset to the image start; otherwise the
	 * IOException is caught and null is returned.
	 */
	public static Bitmap createContactPhotoIcon(Context context, InputStream is){
		Bitmap result = null;
		try{
			int[] imageSizes = getImageSize(is);
			is.reset();
			if(imageSizes==null || imageSizes[0]==-1 || imageSizes[1]==-1) return null;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Sampled toward 24 pixels, e.g. 200x150 gives min(8, 6) = 6. Any result taller than
			// 16 is then stretched to 16x16, regardless of aspect ratio.
			options.inSampleSize = Math.min(imageSizes[0]/24, imageSizes[1]/24);
			
			result = BitmapFactory.decodeStream(is, null, options);
			
			if(result.getHeight()>16){
				result = Bitmap.createScaledBitmap(result, 16, 16, false);
			}
			
			return result; 
		}catch(Exception e){
			result = null;
		}catch(OutOfMemoryError e){
			result = null;
		}
		
		return result; 
	}
	
	public static Bitmap createContactPhoto(Context context, InputStream is){
		Bitmap result = null;
		try{
			int[] imageSizes = getImageSize(is);
			is.reset();
			if(imageSizes==null || imageSizes[0]==-1 || imageSizes[1]==-1) return null;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Same scheme as the icon, but sampled by 48 and capped at 48x48, e.g. 480x320 gives
			// min(10, 6) = 6.
			options.inSampleSize = Math.min(imageSizes[0]/48, imageSizes[1]/48);
			
			result = BitmapFactory.decodeStream(is, null, options);
			
			if(result.getHeight()>48){
				result = Bitmap.createScaledBitmap(result, 48, 48, false);
			}
			
			return result; 
		}catch(Exception e){
			result = null;
		}catch(OutOfMemoryError e){
			result = null;
		}
		
		return result; 
	}
	
	/**
	 * Returns false when external storage is unavailable or the copy fails. istream is left open
	 * for the caller. openOutputStream creates the missing WallPaper folder.
	 */
	public static boolean saveWallpaper(InputStream istream){
		try {
			File file = FileUtil.getDesktopFile();
			if(file!=null){
				OutputStream ostream = FileUtils.openOutputStream(file);
				try{
					IOUtils.copy(istream, ostream);
				}finally{
					ostream.close();
				}
				return true;
			}
		}catch(Exception e){
			Log.e("Remote Mobile", ErrorLog.getErrorMessage(e));
		}
		
		return false;
	}
}
