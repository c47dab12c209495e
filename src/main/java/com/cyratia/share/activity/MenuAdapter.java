/*
 * Feeds a fixed array of menu labels to a dialog list, one TextView per entry, with padding scaled
 * by the activity's dpScale. Item ids are the positions. A recycled view keeps its style and only
 * gets new text.
 */
package com.cyratia.share.activity;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class MenuAdapter extends BaseAdapter
{
    private final FileExplorerActivity activity;
    private final String[] items;

    MenuAdapter (FileExplorerActivity activity, String[] items)
    {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount ()
    {
        return items.length;
    }

    @Override
    public Object getItem (int pos)
    {
        return items[pos];
    }

    @Override
    public long getItemId (int pos)
    {
        return pos;
    }

    @Override
    public View getView (int pos, View convertView, ViewGroup parent)
    {
        TextView view = (TextView) convertView;
        if (view == null)
        {
            view = new TextView (activity);
            view.setTextSize(20);
            view.setPadding(activity.dpScale * 7, 7 * activity.dpScale, 7 * activity.dpScale, 7 * activity.dpScale);
            // Theme modes 2 and 4 use dark grey text, and every other mode light grey.
            if ((activity.themeMode == 2) || (activity.themeMode == 4))
            {
                view.setTextColor (0xff555555);
            }
            else
            {
                view.setTextColor (Color.LTGRAY);
            }
        }
        view.setText (items[pos]);

        return view;
    }
}
