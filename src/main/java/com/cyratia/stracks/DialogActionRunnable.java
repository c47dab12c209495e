/*
 * Runnable that shows the outer object's active dialog when mode is 0 and dismisses it for any
 * other mode. The target's owner must be a DialogOwner.
 */
package com.cyratia.stracks;

class DialogActionRunnable implements Runnable
{
 public final int mode;
 final TimedActionTask target;

 public DialogActionRunnable (TimedActionTask target, int mode)
 { this.mode = mode; this.target = target; }

 public void run()
 { switch (mode)
   {
     case 0: { ((sTracksDialog.DialogOwner)target.owner).outer.activeDialog.display(); break; }
     default: { ((sTracksDialog.DialogOwner)target.owner).outer.activeDialog.dismiss(); break; }
   }
 }
}
