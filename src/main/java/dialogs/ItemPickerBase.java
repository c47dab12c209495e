package dialogs;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup list anchored to a view. Each item has a label, an icon, a text colour and an id; a click
 * calls onItemSelected with the item's id.
 */
public abstract class ItemPickerBase
{
	final Context context;
	final ArrayList<String> labels = new ArrayList<>();
	final ArrayList<int[]> items = new ArrayList<>();	// icon, colour, id
	View anchor;
	int width = ViewGroup.LayoutParams.WRAP_CONTENT;
	int verticalOffset;
	int selection = -1;
	int style;
	ListPopupWindow popup;

	public ItemPickerBase(Context context) { this.context = context; }

	public abstract void onItemSelected(int id);

	public void setAnchorView(View view) { anchor = view; }

	public void setAnchor(View view) { setAnchorView(view); }

	public void setWidth(int width) { this.width = width; }

	public void setVerticalOffset(int offset) { verticalOffset = offset; }

	/** The item at this position is shown highlighted. */
	public void setSelection(int position) { selection = position; }

	/** A style resource for the popup window. */
	public void setStyle(int style) { this.style = style; }

	public void addItem(String label, int iconId, int id) { addItem(label, iconId, 0, id); }

	/** A colour of 0 keeps the theme's text colour. */
	public void addItem(String label, int iconId, int color, int id)
	{
		labels.add(label);
		items.add(new int[] { iconId, color, id });
	}

	/** The label of the item with this id, or null. */
	public String itemLabel(int id)
	{
		for (int n = 0; n < items.size(); n++)
			if (items.get(n)[2] == id) return labels.get(n);
		return null;
	}

	public void show() { show(0, verticalOffset); }

	public void show(int xOffset, int yOffset)
	{
		popup = new ListPopupWindow(context, null, android.R.attr.listPopupWindowStyle, style);
		popup.setAnchorView(anchor);
		popup.setWidth(width);
		popup.setHorizontalOffset(xOffset);
		popup.setVerticalOffset(yOffset);
		popup.setModal(true);
		popup.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView)super.getView(position, convertView, parent);
				int[] item = items.get(position);
				view.setCompoundDrawablesWithIntrinsicBounds(item[0], 0, 0, 0);
				if (item[1] != 0) view.setTextColor(item[1]);
				view.setBackgroundColor(position == selection ? 0x40808080 : Color.TRANSPARENT);
				return view;
			}
		});
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemSelected(items.get(position)[2]);
			}
		});
		popup.show();
	}

	public void dismiss()
	{
		if (popup != null) popup.dismiss();
	}
}
