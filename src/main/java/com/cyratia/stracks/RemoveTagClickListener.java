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
            // The tag goes as a whole entry: with '@' around the list, "@tag@" matches it wherever it
            // stands. For example, "a@b@c" without b gives "a@c", and "ab@a" without a gives "ab".
            String list = ("@" + this.dialog.firstTagList + "@").replace("@" + tag + "@", "@");
            this.dialog.firstTagList = list.substring(1, Math.max(1, list.length() - 1));
        }
        if (mode == 2) {
            String list = ("@" + this.dialog.secondTagList + "@").replace("@" + tag + "@", "@");
            this.dialog.secondTagList = list.substring(1, Math.max(1, list.length() - 1));
        }
        // Settings are saved even when mode is neither 1 nor 2 and nothing changed.
        this.dialog.saveSettings(true);
    }
}
