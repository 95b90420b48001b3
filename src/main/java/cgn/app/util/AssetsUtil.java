/*
 * Applies one custom font from the app assets to text views, loading it on first use and caching
 * it statically.
 */
package cgn.app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class AssetsUtil {
	public static Typeface font;
	public static void setCustomTypeFace(TextView tv, Context context) {
		if (tv != null) {
			if (font == null) {
				font = Typeface.createFromAsset(context.getAssets(), "simplecgnregular-webfont.ttf");
			}
			
			tv.setTypeface(font);
		}
	}
}
