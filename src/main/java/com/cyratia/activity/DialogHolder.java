package com.cyratia.activity;

import dialogs.DialogBuilder;

/**
 * Holds the dialog that closes once a task is done.
 */
class DialogHolder {

	DialogBuilder dialog;
}
