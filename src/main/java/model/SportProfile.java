package model;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for the runtime permissions that the app needs and reads the answer.
 */
public abstract class SportProfile
{
	static final int REQUEST_CODE = 1;

	final Activity activity;
	final String appName;
	final ArrayList<String> permissions = new ArrayList<>();
	String language = "";

	public SportProfile(Activity activity, String appName)
	{
		this.activity = activity;
		this.appName = appName;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public void addPermission(String permission)
	{
		permissions.add(permission);
	}

	public boolean hasPermission(String permission)
	{
		return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Requests the added permissions that are not granted yet. Returns their count, 0 when all
	 * are granted.
	 */
	public int checkPermissions()
	{
		ArrayList<String> missing = new ArrayList<>();
		for (String permission : permissions)
			if (!hasPermission(permission)) missing.add(permission);
		if (!missing.isEmpty())
			ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
		return missing.size();
	}

	/**
	 * True when every requested permission was granted; otherwise shows "appName text" and
	 * returns false.
	 */
	public boolean handleResult(String text, String[] requested, int[] results)
	{
		boolean granted = results.length > 0;
		for (int result : results)
			granted &= result == PackageManager.PERMISSION_GRANTED;
		if (!granted)
			Toast.makeText(activity, appName + " " + text + (language.equals("Deutsch")
					? "\nBitte in den Einstellungen erlauben." : "\nPlease allow it in the settings."),
					Toast.LENGTH_LONG).show();
		return granted;
	}
}
