/*
 * Content views go into body, a vertical layout made in the constructor. The AlertDialog, header
 * and title view are made lazily by getDialog, which most setters call first. show wraps body in a
 * ScrollView unless scrollable is off, and attaches it once. When autoDismiss is off, show then
 * rebinds each set button so that it leaves the dialog open. When getDialog or show is called from
 * a background thread, the work runs on the main looper through onUiThread, and the calling thread
 * blocks until it is done.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Builds and shows an AlertDialog: a header (icon, title, help/extra/close buttons), an optional
 * message, the content view and up to three buttons. Settings may follow show(); they then change
 * the dialog on screen. Style, theme and icon defaults are static and apply to every later dialog.
 */
public class DialogBuilder
{
	/** 0 dark on black, 1 and 3 dark, 2 and 4 light. */
	public static int defaultStyle;
	/** A colour resource for the header, 0 for none. */
	public static int defaultTheme;
	/**
	 * Icon resource that getDialog puts on each new dialog's title; 0 shows none.
	 */
	static int defaultIcon;
	/** The text colour of each style. */
	public static final int[] COLORS = { 0xFFDDDDDD, 0xFFCCCCCC, 0xFF555555, 0xFFCCCCCC, 0xFF555555 };
	/** Text sizes in sp, by the font size setting. */
	public static final float[] fontSizes = { 16F, 18F, 20F, 22F };

	public static void setDefaultIcon(int resId) { defaultIcon = resId; }

	final Context context;
	AlertDialog dialog;
	/**
	 * Stays 0 until setStyle sets it, or until the first getDialog picks a theme from
	 * defaultStyle.
	 */
	int theme;
	boolean scrollable = true;
	boolean autoDismiss = true;
	final LinearLayout body;
	final TextView message;
	final String titleText;
	TextView title;
	LinearLayout header;
	View content;
	ListView listView;
	/**
	 * Listeners by slot (0 positive, 1 negative, 2 neutral), kept so that show can rebind them
	 * when autoDismiss is off.
	 */
	final DialogInterface.OnClickListener[] buttons = new DialogInterface.OnClickListener[3];

	public DialogBuilder(Context context) { this(context, null); }

	public DialogBuilder(Context context, String title)
	{
		this.context = context;
		body = new LinearLayout(context);
		body.setOrientation(LinearLayout.VERTICAL);
		message = new TextView(context);
		// Hidden until setMessage, so a dialog without a message shows no empty padded row.
		message.setVisibility(View.GONE);
		body.addView(message);
		// Only stored here; getDialog applies it when it first builds the header.
		titleText = title;
	}

	/** The dialog, made on first use with the theme that setStyle or defaultStyle gives. */
	public AlertDialog getDialog()
	{
		// Off the main thread, the build is posted to the main looper and this thread waits, so
		// the views below are made on the UI thread. Afterwards dialog is set and the block below
		// is skipped.
		if (dialog == null && Looper.myLooper() != Looper.getMainLooper())
			onUiThread(this::getDialog);
		if (dialog == null)
		{
			// Styles 2 and 4 get the light alert theme; any other value gets the dark one.
			if (theme == 0)
				theme = (defaultStyle == 2 || defaultStyle == 4) ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
						: android.R.style.Theme_DeviceDefault_Dialog_Alert;
			dialog = new AlertDialog.Builder(context, theme).create();
			// Header views use the dialog's themed context, so they match the dialog's theme.
			Context c = dialog.getContext();
			int pad = dp(8);
			header = new LinearLayout(c);
			header.setPadding(pad, pad, pad, pad);
			if (defaultTheme != 0) header.setBackgroundResource(defaultTheme);
			title = new TextView(c);
			title.setTextSize(fontSizes[1]);
			title.setCompoundDrawablePadding(pad);
			header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
			// setIcon and setTitle call getDialog again, which returns at once because dialog was
			// already assigned above.
			setIcon(defaultIcon);
			if (titleText != null) setTitle(titleText);
			message.setPadding(2 * pad, pad, 2 * pad, pad);
			message.setTextSize(fontSizes[0]);
			// Clamps the style into the range of COLORS: -1 uses index 0 and 7 uses index 4.
			message.setTextColor(COLORS[Math.min(Math.max(defaultStyle, 0), COLORS.length - 1)]);
		}
		return dialog;
	}

	/**
	 * Builds the dialog if needed, so views made from this context get its theme.
	 */
	public Context getContext() { return getDialog().getContext(); }

	/**
	 * Only the first getDialog reads this; once the dialog exists, a new theme has no effect.
	 */
	public void setStyle(int theme) { this.theme = theme; }

	/**
	 * Read only when show first attaches body; setAdapter turns it off for its list.
	 */
	public void setScrollable(boolean scrollable) { this.scrollable = scrollable; }

	/** With false, the buttons leave the dialog open and their listeners close it. */
	public void setAutoDismiss(boolean autoDismiss) { this.autoDismiss = autoDismiss; }

	public void setCancelable(boolean cancelable) { getDialog().setCancelable(cancelable); }

	public void setTitle(CharSequence text)
	{
		getDialog();
		title.setText(text);
		// The header reaches the dialog only here and in headerButton, so an icon alone does not
		// show it.
		dialog.setCustomTitle(header);
	}

	public void setIcon(int resId)
	{
		getDialog();
		title.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}

	public void setIcon(Drawable icon)
	{
		getDialog();
		title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}

	public void setMessage(CharSequence text)
	{
		getDialog();
		message.setText(text);
		message.setVisibility(View.VISIBLE);
	}

	public void setView(View view)
	{
		// Holds one content view at a time: the previous one is removed, and the new one is
		// appended after the message.
		if (content != null) body.removeView(content);
		content = view;
		body.addView(view);
	}

	public void setContentView(View view) { setView(view); }

	/** Inflates a layout as the content and returns it. */
	public View setLayout(int layoutId)
	{
		// Inflated with body as parent for its layout params but not attached; setView attaches
		// it.
		View view = LayoutInflater.from(getContext()).inflate(layoutId, body, false);
		setView(view);
		return view;
	}

	public View inflate(int layoutId) { return setLayout(layoutId); }

	public View inflateView(int layoutId) { return setLayout(layoutId); }

	public View inflateLayout(int layoutId) { return setLayout(layoutId); }

	public View findView(int id) { return body.findViewById(id); }

	public CheckBox findCheckBox(int id) { return (CheckBox)findView(id); }

	public CheckBox getCheckBox(int id) { return findCheckBox(id); }

	/** A list as the content; a click on an item calls the listener with its position and closes the dialog. */
	public void setAdapter(ListAdapter adapter, final DialogInterface.OnClickListener listener)
	{
		ListView list = createListView();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener gets the item position as its which argument, and the dialog closes
				// even when autoDismiss is off.
				if (listener != null) listener.onClick(dialog, position);
				dismiss();
			}
		});
		scrollable = false;
		setView(list);
	}

	public void setListAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) { setAdapter(adapter, listener); }

	public void setItems(CharSequence[] items, DialogInterface.OnClickListener listener)
	{
		setAdapter(new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_list_item_1, items), listener);
	}

	public ListView createListView()
	{
		// Each call makes a new list and replaces the one that getListView returns.
		listView = new ListView(getContext());
		return listView;
	}

	public ListView getListView() { return listView; }

	/** A tap on the content calls the listener. */
	public void setClickListener(View.OnClickListener listener) { body.setOnClickListener(listener); }

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) { setButton(0, text, listener); }

	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) { setButton(1, text, listener); }

	public void setNeutralButton(String text, DialogInterface.OnClickListener listener) { setButton(2, text, listener); }

	void setButton(int n, String text, DialogInterface.OnClickListener listener)
	{
		buttons[n] = listener;
		// BUTTON_POSITIVE is -1, so slot 0 maps to -1 (positive), 1 to -2 (negative) and 2 to -3
		// (neutral).
		getDialog().setButton(DialogInterface.BUTTON_POSITIVE - n, text, listener);
	}

	/** A header button with an icon (a negative icon gives none). */
	public void setExtraButton(int iconId, DialogInterface.OnClickListener listener) { headerButton(1, iconId, listener); }

	public void setHelpButton(int iconId, DialogInterface.OnClickListener listener) { headerButton(2, iconId, listener); }

	public void setCloseButton(int iconId, DialogInterface.OnClickListener listener) { headerButton(3, iconId, listener); }

	void headerButton(int tag, int iconId, final DialogInterface.OnClickListener listener)
	{
		getDialog();
		// Tags 1 extra, 2 help and 3 close mark the buttons, so setting one again replaces the
		// earlier one; a negative icon only removes it.
		View old = header.findViewWithTag(tag);
		if (old != null) header.removeView(old);
		if (iconId < 0) return;
		ImageButton button = new ImageButton(getContext());
		button.setTag(tag);
		button.setImageResource(iconId);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each header button passes BUTTON_NEUTRAL as which and leaves the dialog open.
				if (listener != null) listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
			}
		});
		header.addView(button);
		// Set again so that the header shows as the title even when no title text was given.
		dialog.setCustomTitle(header);
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) { getDialog().setOnCancelListener(listener); }

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) { getDialog().setOnDismissListener(listener); }

	public void setDismissListener(DialogInterface.OnDismissListener listener) { setOnDismissListener(listener); }

	TextView style(TextView view)
	{
		// Every styled view gets the title size, 18 sp.
		view.setTextSize(fontSizes[1]);
		return view;
	}

	public TextView newTextView() { return style(new TextView(getContext())); }

	public EditText newEditText() { return (EditText)style(new EditText(getContext())); }

	public CheckBox newCheckBox() { return styleCheckBox(new CheckBox(getContext())); }

	public RadioButton newRadioButton() { return styleRadioButton(new RadioButton(getContext())); }

	public CheckBox styleCheckBox(CheckBox box) { return (CheckBox)style(box); }

	public RadioButton styleRadioButton(RadioButton button) { return (RadioButton)style(button); }

	/**
	 * Returned without being added to body; the caller places it.
	 */
	public ProgressBar addProgressBar() { return new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal); }

	public TextView addTextView() { return newTextView(); }

	public EditText addEditText() { return newEditText(); }

	public EditText createEditText() { return newEditText(); }

	public CheckBox addCheckBox() { return newCheckBox(); }

	public CheckBox createCheckBox() { return newCheckBox(); }

	public RadioButton addRadioButton() { return newRadioButton(); }

	public void show()
	{
		// Off the main thread, the whole call runs again on it while this thread waits.
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			onUiThread(this::show);
			return;
		}
		getDialog();
		if (dialog.isShowing()) return;
		// A view takes only one parent, so body is wrapped and attached on the first show alone;
		// later shows reuse it and ignore a changed scrollable.
		if (body.getParent() == null)
		{
			if (scrollable)
			{
				ScrollView scroll = new ScrollView(getContext());
				scroll.addView(body);
				dialog.setView(scroll);
			}
			else dialog.setView(body);
		}
		dialog.show();
		// getButton gives the button views only after dialog.show, so this rebinding follows it;
		// the new handlers call the listener but never dismiss.
		if (!autoDismiss)
			for (int n = 0; n < 3; n++)
			{
				final int which = DialogInterface.BUTTON_POSITIVE - n;
				final DialogInterface.OnClickListener listener = buttons[n];
				if (listener != null)
					dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onClick(dialog, which);
						}
					});
			}
	}

	public void display() { show(); }

	public void showDialog() { show(); }

	/** Shown so that a touch outside leaves it open. */
	public void showPersistent()
	{
		getDialog().setCanceledOnTouchOutside(false);
		show();
	}

	/** Shown with the soft keyboard open for its text fields. */
	public void showWithKeyboard()
	{
		show();
		// The window only exists after show, so the input mode is set afterwards.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/** Closes the keyboard that the dialog's fields opened. */
	public void commit()
	{
		// Does nothing before the dialog exists or while it has no window.
		if (dialog != null && dialog.getWindow() != null)
			((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), 0);
	}

	public boolean isShowing() { return dialog != null && dialog.isShowing(); }

	public void dismiss()
	{
		if (dialog != null) dialog.dismiss();
	}

	/** The work that the dialog showed progress of is done: it closes. */
	public void refresh() { dismiss(); }

	/** Background tasks build and show their dialogs too: that part runs on the UI thread, and the task waits for it. */
	static void onUiThread(Runnable call)
	{
		// FutureTask.get blocks until the main looper has run the call. Callers use this only off
		// the main thread, since on it get would block the looper that must run the task.
		FutureTask<Void> task = new FutureTask<>(call, null);
		new Handler(Looper.getMainLooper()).post(task);
		// An exception thrown by the call, or an interrupt while waiting, reaches the caller as an
		// IllegalStateException.
		try { task.get(); }
		catch (InterruptedException | ExecutionException e) { throw new IllegalStateException(e); }
	}

	/**
	 * Converts dp to pixels, truncating: 8 dp at density 2.625 gives 21.
	 */
	int dp(int value) { return (int)(value * context.getResources().getDisplayMetrics().density); }
}
