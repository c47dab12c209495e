package com.cyratia.stracks;

// removes a tag from one of the '@'-separated tag lists
class RemoveTagClickListener implements android.content.DialogInterface.OnClickListener {
    final sTracksDialog dialog;
    final int mode;
    final String tag;

    RemoveTagClickListener(sTracksDialog dialog, int mode, String tag) {
        this.dialog = dialog;
        this.mode = mode;
        this.tag = tag;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        if (mode == 1) {
            // Removing "@tag" covers middle and last entries, and "tag@" covers the first. For
            // example, "a@b@c" without b gives "a@c".
            this.dialog.firstTagList = this.dialog.firstTagList.replace("@" + tag, "");
            this.dialog.firstTagList = this.dialog.firstTagList.replace(tag + "@", "");
        }
        if (mode == 2) {
            this.dialog.secondTagList = this.dialog.secondTagList.replace("@" + tag, "");
            this.dialog.secondTagList = this.dialog.secondTagList.replace(tag + "@", "");
        }
        // Settings are saved even when mode is neither 1 nor 2 and nothing changed.
        this.dialog.saveSettings(true);
    }
}
