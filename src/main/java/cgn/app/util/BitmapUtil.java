/*
 * Downloads an image from a URL fully into memory and decodes it into a Bitmap. It returns null
 * instead of throwing when the URL is null or reading fails.
 */
package cgn.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class BitmapUtil {
	
	public static Bitmap loadBitmap(URL aURL) {
		InputStream is = null;
		BufferedOutputStream out = null;
		Bitmap bm = null;
		
		if (aURL == null) return null;
		
		try {
			is = new BufferedInputStream(aURL.openStream(), 4096);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			out = new BufferedOutputStream(data, 4096);
			copy(is, out);
			out.flush();
			// decodeByteArray returns null when the bytes are not a decodable image, so a download
			// that succeeds can still yield null.
			byte[] bytes = data.toByteArray();
			BitmapFactory.Options bmFactoryOptions = new BitmapFactory.Options();
		    bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bmFactoryOptions);
		} catch (IOException e) {
			Log.e("CGN", "Could not load Bitmap from: " + aURL);
		} finally {
			closeStream(is);
			closeStream(out);
		}
		
		return bm;
	}
	
	private static void copy(InputStream in, OutputStream out) throws IOException {
	    byte[] b = new byte[4096];
	    int read;
	    while ((read = in.read(b)) != -1) {
	      out.write(b, 0, read);
	    }
	  }
	
	private static void closeStream(Closeable stream){
	    if (stream != null) {
	      try {
	    	  stream.close();
	      } catch (IOException e) {
	    	  Log.e("CGN", "Could not close stream", e);
	      }
	    }
	  }
}
