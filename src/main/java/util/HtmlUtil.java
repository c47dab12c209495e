package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Static helpers: HTML text, the app's version code and single-colour icons.
 */
public class HtmlUtil
{
	static int versionCode = -1;

	/** Reads the version code once, so that later calls need no package lookup. */
	public static void setup(Context context) { getVersionCode(context); }

	public static int getVersionCode(Context context)
	{
		if (versionCode < 0)
			try {
				versionCode = (int)context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
			}
			catch (PackageManager.NameNotFoundException e) {
				return 0;
			}
		return versionCode;
	}

	public static int getScale(Context context) { return getVersionCode(context); }

	public static CharSequence fromHtml(String html) { return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY); }

	/** The drawable in one flat colour: its shape (alpha) is kept, its colours are replaced by argb. */
	public static Bitmap tintedBitmap(Context context, int drawableId, int argb)
	{
		Drawable drawable = context.getDrawable(drawableId).mutate();
		// a shape has no size of its own and is drawn at 48 px
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 48;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 48;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, w, h);
		drawable.setColorFilter(argb, PorterDuff.Mode.SRC_IN);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static Bitmap createIcon(Context context, int drawableId, int argb) { return tintedBitmap(context, drawableId, argb); }
}
