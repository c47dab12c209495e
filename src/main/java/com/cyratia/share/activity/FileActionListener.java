/*
 * Handles a choice from a file action dialog by index: 0 opens the file in a viewer matched to its
 * extension, 1 shares it, 2 deletes it after confirmation, 3 renames it after asking for a name,
 * and 4 returns its path to the caller. Every branch works through the host activity's fields:
 * authority for FileProvider URIs, writable for access checks, handler for posting messages, and
 * currentDir for the result. After any branch, the dialog given at construction is dismissed.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.File;

import dialogs.DialogBuilder;

/**
 * Only the activity, file and dialog are stored. The filename and position arguments are accepted
 * but not kept.
 */
class FileActionListener implements DialogInterface.OnClickListener {

  final FileExplorerActivity activity;
  final File file;
  final DialogBuilder dialog;

  FileActionListener(FileExplorerActivity activity, File file, String filename, int position,
      DialogBuilder dialog)
  {
    this.activity = activity;
    this.file = file;
    this.dialog = dialog;
  }

  @Override
  public void onClick(DialogInterface d, int index) {
    if (index == 0) {
      // open with a viewer chosen by the file extension
      String name = file.getName();
      String mimeType = "text/plain";
      // The extension checks are case-sensitive. For example, "a.PDF" matches none of them, so
      // mimeType ends up null.
      if (!name.endsWith(".txt")) {
        if (name.endsWith(".html") || name.endsWith(".htm"))
          mimeType = "text/html";
        else if (name.endsWith(".pdf"))
          mimeType = "application/pdf";
        else if (name.endsWith(".jpg") || name.endsWith(".jpeg"))
          mimeType = "image/jpg";
        else if (name.endsWith(".png"))
          mimeType = "image/png";
        else if (name.endsWith(".mp3"))
          mimeType = "audio/mpeg";
        else
          mimeType = null;
      }
      // A null type means no viewer is known for the file, so the user is asked whether to open it
      // as text instead.
      if (mimeType == null) {
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setTitle(file.getName());
        builder.setMessage("Open as text ?");
        builder.setPositiveButton("OK", new OpenAsTextClickListener(activity, file));
        builder.setNegativeButton("Cancel", new OpenCancelListener(activity));
        builder.show();
      }
      else {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file is passed as a FileProvider content URI with a read grant, so the receiving app
        // can read it without file access of its own.
        intent.setDataAndType(
            FileProvider.getUriForFile(activity, activity.authority, file), mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
          activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
          // With no installed app for the type, a message such as "No App for application/pdf" is
          // posted instead of letting the exception escape.
          activity.handler.post(new MessageRunnable(activity, activity, "No App for " + mimeType));
        }
      }
    }
    else if (index == 1) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      Uri uri = FileProvider.getUriForFile(activity, activity.authority, file);
      // The share is typed text/plain whatever the file holds. The file itself travels as the
      // EXTRA_STREAM URI.
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      activity.startActivity(Intent.createChooser(intent, "Share File"));
    }
    else if (index == 2) {
      // Deletion is also allowed in read-only mode when the path contains "/maps/". For example,
      // ".../maps/a.map" can still be deleted while other files get "Read Only".
      if (!activity.writable && file.getPath().indexOf("/maps/") == -1)
        activity.handler.post(new MessageRunnable(activity, activity, "Read Only"));
      else {
        DialogBuilder builder = new DialogBuilder(activity);
        if (file.isDirectory())
          builder.setTitle("Delete Folder");
        else
          builder.setTitle("Delete File");
        builder.setMessage(file.getPath());
        builder.setPositiveButton("OK", new DeleteClickListener(activity, file));
        builder.setNegativeButton("Cancel", new DeleteCancelListener(activity));
        builder.show();
      }
    }
    else if (index == 3) {
      // Renaming has no "/maps/" exception and needs writable access.
      if (activity.writable) {
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setTitle("Rename File");
        builder.setMessage(file.getPath());
        EditText text = builder.createEditText();
        text.setText("");
        text.setTextSize(20);
        builder.setView(text);
        builder.setPositiveButton("OK", new RenameClickListener(activity, text, file));
        builder.setNegativeButton("Cancel", new RenameCancelListener(activity));
        builder.show();
      }
      else
        activity.handler.post(new MessageRunnable(activity, activity, "Read Only Access"));
    }
    else if (index == 4) {
      // The caller receives both the current directory and the file's absolute path before the
      // activity finishes.
      Intent intent = new Intent();
      intent.putExtra("dir_path", activity.currentDir.getPath());
      intent.putExtra("file_path", file.getAbsolutePath());
      activity.setResult(Activity.RESULT_OK, intent);
      activity.finish();
    }
    // Runs for every index, including values outside 0 to 4.
    dialog.dismiss();
  }

}
