/*
 * Reads and copies the app's bundled assets through the context's AssetManager. Each method opens
 * and closes its own stream and reports failure by returning "" or false instead of throwing. The
 * static copy helper is also used to write a downloaded stream to a file.
 */
package model;

import android.content.Context;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's own files: reads and copies its assets.
 */
public class ActivityModel
{
	final Context context;

	public ActivityModel(Context context)
	{
		this.context = context;
	}

	/**
	 * The asset's text, trimmed, or "" when it can't be read.
	 */
	public String readAsset(String name)
	{
		try (InputStream in = context.getAssets().open(name))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			// The whole asset is buffered before decoding, so a UTF-8 character that is split
			// across reads comes out whole.
			return out.toString("UTF-8").trim();
		}
		catch (IOException e)
		{
			return "";
		}
	}

	public boolean copyAsset(String name, File dest)
	{
		try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(dest))
		{
			copy(in, out);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public Typeface loadFont(String name)
	{
		return Typeface.createFromAsset(context.getAssets(), name);
	}

	static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		// Copies in 8 KB chunks until read reports the end of the stream; neither stream is closed
		// here, which is left to the callers.
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
	}
}
