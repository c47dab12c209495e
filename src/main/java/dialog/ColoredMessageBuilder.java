package dialog;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A short message on a background picture, shown as a toast so that a service can show it too.
 */
public class ColoredMessageBuilder
{
	final Context context;
	final TextView view;

	public ColoredMessageBuilder(Context context, String text, int backgroundId)
	{
		this.context = context;
		view = new TextView(context);
		view.setText(text);
		view.setTextSize(18F);
		view.setPadding(40, 30, 40, 30);
		view.setBackgroundResource(backgroundId);
	}

	public void setColor(int color) { view.setTextColor(color); }

	public void show()
	{
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
}
