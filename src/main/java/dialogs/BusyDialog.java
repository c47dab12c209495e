package dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog that shows work in progress: style 0 spins, style 1 is a bar that counts to its max,
 * with the count shown through a format such as "%d / %d kb".
 */
public class BusyDialog extends DialogBuilder
{
	ProgressBar bar;
	final TextView count;
	String format = "%d / %d";

	public BusyDialog(Context context)
	{
		super(context);
		count = new TextView(context);
		body.addView(count);
		setProgressStyle(0);
	}

	public void setProgressStyle(int style)
	{
		if (bar != null) body.removeView(bar);
		bar = style == 1 ? addProgressBar() : new ProgressBar(context);
		body.addView(bar, body.indexOfChild(count));
		count.setVisibility(style == 1 ? View.VISIBLE : View.GONE);
	}

	public void setProgressColor(int color) { count.setTextColor(color); message.setTextColor(color); }

	public void setIndeterminate(boolean indeterminate) { bar.setIndeterminate(indeterminate); }

	public void setMax(int max) { bar.setMax(max); showCount(); }

	public void setProgress(int progress) { bar.setProgress(progress); showCount(); }

	public void setProgressNumberFormat(String format) { this.format = format; showCount(); }

	public void setProgressFormat(String format) { setProgressNumberFormat(format); }

	public void setProgressText(String format) { setProgressNumberFormat(format); }

	void showCount()
	{
		count.setText(format == null ? "" : String.format(format, bar.getProgress(), bar.getMax()));
	}
}
