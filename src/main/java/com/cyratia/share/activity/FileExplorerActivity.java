/*
 * Browses folders from a start directory given in the intent, and either returns a chosen file to
 * the caller or acts on entries. onCreate reads the intent options, finds the home folder and any
 * removable storage volume, and builds a path bar, a file list and New, Home and Exit buttons.
 * Moving between folders goes through navigateTo, which records the folder and calls refresh;
 * refresh refills the files list the adapter draws from. Tapping a file with an accepted suffix
 * returns it as the result; other files open in a viewer, and a long press offers an Open, Share,
 * Delete and Rename menu.
 */
package com.cyratia.share.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import dialogs.DialogBuilder;

// ********************
// FileExplorerActivity
// ********************

public class FileExplorerActivity extends FragmentActivity
{
    String packageName;
    String authority;
    boolean writable;
    File externalStorage;
    /**
     * The app's files folder on a removable volume, or the sd_external_path extra; null when
     * neither is found.
     */
    File sdCard;
    String externalPath;
    /**
     * Folder shown first: the file_path extra, or the filesystem root.
     */
    File startDir;
    boolean showHidden = false;
    /**
     * True when the package name ends in "devel" or a marker file lies in the start folder. It
     * raises the home folder, opens the long-press menu for every folder and keeps the package
     * name in the path bar.
     */
    boolean develMode = false;
    /**
     * Whole-number density factor computed in onCreate; sizes below are multiplied by it to get
     * pixels.
     */
    int dpScale = 1;
    int themeMode = 2;
    int bgColor = 0xff505050, textColor = Color.WHITE;

    ListView listView;
    TextView pathView;

    Handler handler;
    Stack<File> history;
    File homeDir;
    File currentDir;
    /**
     * Name suffixes a pickable file must end with. With none, no file can be picked, yet every
     * file is drawn white.
     */
    String[] extensions;

    /**
     * Filled in place by refresh; the adapter holds the same list, so notifyDataSetChanged shows
     * the new contents.
     */
    ArrayList<File> files;
    FileListAdapter adapter;

    /**
     * Subclasses override the two icon getters; any value of 0 or less leaves the row's icon
     * unset.
     */
    protected int getFileIconResId ()
    {
        return -1;
    }

    protected int getDirIconResId ()
    {
        return -1;
    }

    /**
     * Orders folders before files, then by name ignoring case, so "b.txt" sorts after "A.txt" and
     * any folder comes before both.
     */
    private class FileComparator implements Comparator
    {
        public int compare (Object a, Object b)
        {
            File file1 = (File) a;
            File file2 = (File) b;

            if (file1 == file2)
            {
                return 0;
            }
            if (file1.isDirectory () && file2.isFile ())
            {
                return -1;
            }
            if (file1.isFile () && file2.isDirectory ())
            {
                return 1;
            }

            return file1.getName ().compareToIgnoreCase (file2.getName ());
        }
    }

    private class FileListAdapter extends ArrayAdapter<File>
    {
        private List<File> files;
        private Context context;

        public FileListAdapter (Context context, List<File> objects)
        {
            super (context, android.R.layout.simple_list_item_1, objects);

            this.context = context;
            this.files = objects;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent)
        {
            File file = files.get (position);
            String filename = file.getName ();
            boolean isFile = file.isFile ();

            LinearLayout layout;
            ImageView icon;
            TextView textView;
            // A recycled row is the layout built in the branch below, with the icon at child 0 and
            // the name at child 1, so both branches leave the same three references.
            if (convertView == null)
            {
                // Padding is 5 dp and the icon square 9 times that, 45 dp: 90 pixels at dpScale 2.
                int padding = 5 * dpScale;
                layout = new LinearLayout (context);
                icon = new ImageView (context);
                icon.setScaleType (ImageView.ScaleType.CENTER_CROP);
                icon.setPadding (padding, padding, padding, padding);
                textView = new TextView (context);
                textView.setSingleLine (true);
                textView.setTextSize (18);
                textView.setTextColor (Color.WHITE);
                textView.setGravity (Gravity.CENTER_VERTICAL);
                textView.setPadding (2 * padding, 0, 0, 0);
                layout.addView (icon, new LinearLayout.LayoutParams (9 * padding, 9 * padding));
                LinearLayout.LayoutParams textDim = new LinearLayout.LayoutParams (0, LayoutParams.WRAP_CONTENT);
                textDim.weight = 1;
                textDim.gravity = Gravity.CENTER_VERTICAL;
                layout.addView (textView, textDim);
            }
            else
            {
                layout = (LinearLayout) convertView;
                icon = (ImageView) layout.getChildAt (0);
                textView = (TextView) layout.getChildAt (1);
            }

            textView.setText (filename);
            // Text color is set on every path because a recycled row still carries the color of
            // its previous entry.
            if (isFile)
            {
                int rid = getFileIconResId ();
                if (rid > 0)
                {
                    icon.setImageResource (rid);
                }
                // Pickable files, or all files when no suffixes were given, are white and the rest
                // grey; folders are pale yellow.
                if ((extensions.length == 0) || isAcceptable (FileExplorerActivity.this, file))
                {
                    textView.setTextColor (Color.WHITE);
                }
                else
                {
                    textView.setTextColor (0xff777777);
                }
            }
            else
            {
                int rid = getDirIconResId ();
                if (rid > 0)
                {
                    icon.setImageResource (rid);
                }
                textView.setTextColor (0xffffffb0);
            }

            return layout;
        }
    }

    /**
     * Folders always count as acceptable. A file is acceptable when its name ends with any listed
     * suffix, compared case-sensitively, so ".txt" accepts "a.txt" but not "a.TXT".
     */
    static boolean isAcceptable (FileExplorerActivity instance, File file)
    {
        if (file.isDirectory ())
        {
            return true;
        }
        else
        {
            String name = file.getName ();
            boolean accept = false;
            for (int i = 0; i < instance.extensions.length; i++)
            {
                if (name.endsWith (instance.extensions[i]))
                {
                    accept = true;
                }
            }
            return accept;
        }
    }

    // ***********
    // navigateTo
    // ***********

    void navigateTo (File directory)
    {
        // A null folder, as getParentFile gives at the filesystem root, is ignored.
        if (directory == null)
        {
            return;
        }

        currentDir = directory;
        history.push (directory);
        refresh ();
    }

    // *********
    // onBackPressed
    // *********

    @Override
    public void onBackPressed ()
    {
        // Back never closes the activity: at the home folder it only posts a message, elsewhere it
        // moves to the parent. From "/a/b" with home "/a", one back leads home and the next only
        // shows the message.
        if (currentDir.getPath ().equals (homeDir.getPath ()))
        {
            handler.post (new MessageRunnable (this, this, "Root Folder"));
        }
        else
        {
            navigateTo (currentDir.getParentFile ());
        }
    }

    // ************
    // onCreate ()
    // ************

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        DialogBuilder.defaultStyle = 2;

        {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Rounds densityDpi / 160 to the nearest whole number: 240 dpi gives 1.5 + 0.5 = 2,
            // and 420 dpi gives 2.625 + 0.5, cut to 3.
            dpScale = (int) (((float) metrics.densityDpi) / DisplayMetrics.DENSITY_DEFAULT + 0.5f);
        }

        // Created on the main thread, so runnables posted from other threads run there.
        handler = new Handler ();

        externalStorage = Environment.getExternalStorageDirectory ();
        sdCard = null;

        // getExternalFilesDirs exists from API 19; below that, no removable volume is looked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            try
            {
                // There is one app folder per storage volume, and cutting at "/Android" gives the
                // volume root: "/storage/card/Android/data/pkg/files" gives "/storage/card". A
                // root that differs from primary storage marks a removable volume, and the last
                // such entry wins. An exception, such as one from a null entry or from
                // getCanonicalPath, ends the scan and keeps what was found.
                File[] files = getExternalFilesDirs (null);
                for (int i = 0; i < files.length; i++)
                {
                    String path = files[i].getPath ();
                    int index = path.indexOf ("/Android");
                    if (index != -1)
                    {
                        File sdPath = new File (path.substring (0, index));
                        if (!sdPath.getCanonicalPath ().equals (externalStorage.getCanonicalPath ()))
                        {
                            sdCard = files[i];
                            externalPath = sdCard.getPath ();
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        startDir = new File ("/");
        extensions = new String[0];

        Intent intent = getIntent ();

        if (intent.hasExtra ("sd_external_path"))
        {
            externalPath = intent.getStringExtra ("sd_external_path");
            sdCard = new File (externalPath);
        }

        if (intent.hasExtra ("file_path"))
        {
            startDir = new File (intent.getStringExtra ("file_path"));
        }

        packageName = getPackageName ();
        authority = packageName;
        develMode = packageName.endsWith ("devel");
        // The marker file turns on devel mode for any package name.
        File markerFile = new File (startDir, "alex.sample");
        if (markerFile.exists ())
        {
            develMode = true;
        }
        writable = develMode;

        // determine root directory

        if (develMode)
        {
            // In devel mode home is the start folder's parent, or the start folder itself when it
            // has none, as for "/". Otherwise back cannot leave the start folder.
            homeDir = startDir;
            if (startDir.getParentFile () != null)
            {
                homeDir = startDir.getParentFile ();
            }
        }
        else
        {
            homeDir = startDir;
        }

        history = new Stack<File> ();
        // History is seeded directly instead of through navigateTo, whose refresh would touch
        // pathView and the adapter before they exist; onResume does the first refresh.
        currentDir = startDir;
        history.push (startDir);

        if (intent.hasExtra ("show_hidden_files"))
        {
            showHidden = intent.getBooleanExtra ("show_hidden_files", false);
        }

        if (intent.hasExtra ("file_extensions"))
        {
            ArrayList<String> list = intent.getStringArrayListExtra ("file_extensions");
            extensions = list.toArray (new String[list.size ()]);
            Log.v ("FileExplorer", "extensions n = " + extensions.length);
            if (extensions.length > 0)
            {
                Log.v ("FileExplorer", "ext = " + extensions[0]);
            }
        }

        if (intent.hasExtra ("xhost_name"))
        {
            intent.getStringExtra ("xhost_name");
        }

        // ************
        // build layout
        // ************

        LinearLayout layout = new LinearLayout (this);
        layout.setOrientation (LinearLayout.VERTICAL);

        // path text box

        pathView = new TextView (this);
        pathView.setTextSize (19);
        pathView.setTextColor(textColor);
        pathView.setBackgroundColor(bgColor);
        pathView.setPadding (4 * dpScale, 8 * dpScale, 4 * dpScale, 8 * dpScale);
        pathView.setGravity (Gravity.CENTER_VERTICAL);

        // file list

        listView = new ListView (this);
        listView.setId (android.R.id.list);

        // buttons

        LinearLayout buttonArea = new LinearLayout (this);
        // Each is an ActionButton, whose constructor applies the shared colors and attaches a
        // ButtonTouchListener.
        NewFileButton newButton = new NewFileButton(this, this, "New");
        HomeButton homeButton = new HomeButton(this, this, "Home");
        ExitButton exitButton = new ExitButton(this, this, "Exit");

        LinearLayout.LayoutParams buttonDim = new LinearLayout.LayoutParams(0, 47 * dpScale);
        buttonDim.weight = 1;
        buttonDim.topMargin = 0;
        buttonDim.bottomMargin = 0;
        buttonDim.leftMargin = 1;
        buttonDim.rightMargin = 1;
        buttonArea.addView (newButton, buttonDim);
        buttonArea.addView (homeButton, buttonDim);
        buttonArea.addView (exitButton, buttonDim);

        // Zero height with weight 1 gives the list all the height left over by the path bar and
        // button row.
        LinearLayout.LayoutParams listDim = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        listDim.weight = 1;
        listDim.leftMargin = 1;
        listDim.rightMargin = 1;

        layout.addView (pathView);
        layout.addView (listView, listDim);
        layout.addView (buttonArea);

        // register actions

        listView.setOnItemClickListener (new AdapterView.OnItemClickListener ()
        {
            @Override
            public void onItemClick (AdapterView<?> parent, final View view, int position, long id)
            {
                // Folders open in place. A pickable file ends the activity with RESULT_OK and the
                // extras dir_path and file_path. Any other file opens in FileViewerActivity, with
                // the explorer left open.
                File file = (File) listView.getItemAtPosition (position);

                if (file.isDirectory ())
                {
                    navigateTo(file);
                }
                else if (isAcceptable(FileExplorerActivity.this, file))
                {
                    Intent data = new Intent ();
                    data.putExtra ("dir_path", currentDir.getPath ());
                    data.putExtra ("file_path", file.getAbsolutePath ());
                    setResult (RESULT_OK, data);
                    finish ();
                }
                else
                {
                    openFile (file);
                }
            }
        });

        listView.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener ()
        {
            @Override
            public boolean onItemLongClick (AdapterView<?> parent, View view, int position, long id)
            {
                File selectedFile = (File) listView.getItemAtPosition (position);
                String path = selectedFile.getPath ();

                // Outside devel mode the menu is offered for files and for folders whose path
                // contains "/maps/"; other folders only get a message.
                boolean menuAllowed = develMode || !selectedFile.isDirectory() || (path.indexOf("/maps/") != -1);

                if (menuAllowed)
                {
                    {
                        String name = selectedFile.getName ();
                        DialogBuilder dialog = new DialogBuilder (FileExplorerActivity.this, name);

                        String[] viewMenu = new String[] { "Open", "Share", "Delete", "Rename" };
                        // The listener gets the file, its name, its list position and the dialog,
                        // alongside the four labels shown by MenuAdapter.
                        dialog.setListAdapter (new MenuAdapter(FileExplorerActivity.this, viewMenu), new FileActionListener(FileExplorerActivity.this, selectedFile, name, position, dialog));
                        dialog.show ();
                    }
                }
                else
                {
                    handler.post (new MessageRunnable (FileExplorerActivity.this, FileExplorerActivity.this, "Folder"));
                }
                return true;
            }
        });

        files = new ArrayList<File>();
        adapter = new FileListAdapter(this, files);
        listView.setAdapter (adapter);
        setContentView (layout);
    }

    // *********
    // onResume
    // *********

    @Override
    protected void onResume ()
    {
        // Re-reads the current folder each time the activity comes back, so changes made
        // elsewhere, such as in the viewer, show up.
        refresh ();

        super.onResume ();
    }

    // **************
    // deleteRecursive
    // **************

    void deleteRecursive (File file)
    {
        // Children go first, since File.delete only removes a folder that is empty.
        if (file.isDirectory ())
        {
            for (File child : file.listFiles ())
            {
                deleteRecursive (child);
            }
        }
        file.delete ();
    }

    // **********
    // openFile
    // **********

    void openFile (File file)
    {
        Bundle bundle = new Bundle ();
        bundle.putString ("file_name", file.getPath ());
        bundle.putInt ("update_interval", 0);

        Intent intent = new Intent (this, FileViewerActivity.class);
        intent.putExtras (bundle);
        startActivity (intent);
    }

    // *******
    // refresh
    // *******

    protected void refresh ()
    {
        // update path

        String path = currentDir.getPath ();
        // The path bar drops the "/data/user/0/" prefix and, outside devel mode, every occurrence
        // of the package name: "/data/user/0/com.x/files" shows as "/files".
        path = path.replace ("/data/user/0/", "");

        if (!develMode)
        {
            // purge package name

            path = path.replace (packageName, "");
        }

        pathView.setText (path);

        // update files

        files.clear ();
        // listFiles gives null for a folder that can't be read, and the list then stays empty.
        File[] entries = currentDir.listFiles ();
        if (entries != null)
        {
            for (File file : entries)
            {
                if (!file.isHidden () || showHidden)
                {
                    files.add(file);
                }
            }
            Collections.sort (files, new FileComparator ());
        }
        adapter.notifyDataSetChanged ();
    }

    /**
     * Base for the bottom buttons: it sets the shared colors and text size, and hands touches,
     * with the button and activity, to a ButtonTouchListener. Subclasses supply performAction; as
     * an inner class it needs an activity instance to be constructed.
     */
    abstract class ActionButton extends Button
    {
        ActionButton (Context context, String label)
        {
            super (context);

            super.setBackgroundColor (bgColor);
            super.setTextColor (textColor);
            super.setText (label);
            super.setTextSize (19);

            super.setOnTouchListener (new ButtonTouchListener(this, FileExplorerActivity.this));
        }

        public abstract void performAction ();
    }
}
