package com.cyratia.stracks;

/**
 * The ANT-stop update, started with its version fixed at -1.
 */
class AntStopDevelUpdateTask extends AntStopUpdateTask
{
 AntStopDevelUpdateTask (sTracksAccount account)
 { super (account, -1); }
}
