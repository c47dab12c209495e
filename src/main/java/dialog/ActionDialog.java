package dialog;

import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog that asks before an action: its OK button runs execute(), Cancel closes it.
 */
public abstract class ActionDialog extends dialogs.DialogBuilder implements DialogInterface.OnClickListener
{
	public ActionDialog(Context context, String title, String message)
	{
		super(context, title);
		setMessage(message);
		setPositiveButton(context.getString(android.R.string.ok), this);
		setNegativeButton(context.getString(android.R.string.cancel), null);
	}

	public abstract void execute();

	@Override
	public void onClick(DialogInterface dialog, int which) { execute(); }
}
