package model;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

/**
 * The self-updater. GET url?app=NAME&version=V&revision=R plus the added params answers with
 * lines "version=2.05", "revision=..." and "buildtime=..."; with &get=apk it sends the package,
 * which startUpdate stores in the folder (installing it is left to the user).
 */
public abstract class WorkoutModel
{
	final Context context;
	final File folder;
	final String appTitle;
	final float version;
	String appName, revision = "", url = "", prefsFile = "", params = "";

	public WorkoutModel(Context context, File folder, String appId, String appTitle, float version)
	{
		this.context = context;
		this.folder = folder;
		this.appName = appId;
		this.appTitle = appTitle;
		this.version = version;
	}

	public abstract void onLog(String text);

	public abstract void onError(String error);

	public void setRevision(String revision) { this.revision = revision; }

	public void setUrl(String url) { this.url = url; }

	public void setPrefsFile(String prefsFile) { this.prefsFile = prefsFile; }

	public void setParams(String params) { this.params = params; }

	public void addParam(String param) { params += param; }

	public void setAppName(String appName) { this.appName = appName; }

	InputStream open(String extra) throws Exception
	{
		String query = url + "?app=" + appName + "&version=" + version + "&revision=" + revision + params + extra;
		onLog("update: " + query);
		return new URL(query).openStream();
	}

	/**
	 * The server's answer, empty after an error.
	 */
	Properties remote()
	{
		Properties answer = new Properties();
		try (InputStream in = open(""))
		{
			answer.load(in);
		}
		catch (Exception e)
		{
			onError(e.toString());
		}
		return answer;
	}

	/**
	 * The server's version, 0 when unknown.
	 */
	public float getRemoteVersion()
	{
		try
		{
			return Float.parseFloat(remote().getProperty("version", "0"));
		}
		catch (NumberFormatException e)
		{
			onError(e.toString());
			return 0;
		}
	}

	public String getRemoteRevision()
	{
		return remote().getProperty("revision", "");
	}

	public String getRemoteBuildTime()
	{
		return remote().getProperty("buildtime", "");
	}

	/**
	 * Fetches the package of the given version (-1: the newest) into the folder and notes the
	 * version under "update_version" in the prefs file; report logs the file.
	 */
	public boolean startUpdate(boolean report, float newVersion)
	{
		File apk = new File(folder, appName + ".apk");
		try (InputStream in = open("&get=apk&update=" + newVersion); OutputStream out = new FileOutputStream(apk))
		{
			ActivityModel.copy(in, out);
		}
		catch (Exception e)
		{
			onError(e.toString());
			return false;
		}
		context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit()
				.putFloat("update_version", newVersion).apply();
		if (report) onLog(appTitle + " " + newVersion + ": " + apk + " " + apk.length() + " bytes");
		return true;
	}
}
