package dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * A progress bar dialog with a picture of what is being loaded, e.g. a map area's tiles.
 */
public class ProgressWindow extends BusyDialog
{
	ImageView preview;

	public ProgressWindow(Context context)
	{
		super(context);
		setProgressStyle(1);
	}

	public void setPreview(Bitmap bitmap)
	{
		if (preview == null)
		{
			preview = new ImageView(context);
			body.addView(preview, 0);
		}
		preview.setImageBitmap(bitmap);
	}

	public void close() { dismiss(); }
}
