/*
 * Turns raw touch events on a view into callbacks: a press when the first finger lands, a tap when
 * it lifts without straying more than 20 px, a fling when it lifts after moving faster than 2000
 * px/s, and angle and span updates while two fingers are down. onTouch keeps the state of one
 * gesture in fields that ACTION_DOWN resets. A VelocityTracker lives from the first touch until up
 * or cancel. Events go on to the view's own onTouchEvent unless a second finger has joined during
 * the gesture. Subclasses override the empty callbacks to act on the gestures.
 */
package map;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import maps.ChartModel;

/**
 * Turns the touches on the map into gestures: press, tap, fling, and the two-finger pinch and
 * turn. One-finger drags go on to the map itself, which scrolls. Subclasses take the gestures.
 */
public class MapGestureHandler implements View.OnTouchListener {
    /**
     * The radius in pixels that the finger may move from the down point and still count as a tap;
     * a move to downX+12, downY+16 is exactly 20 px away, so it is still a tap.
     */
    private static final int TAP_SLOP = 20;
    /**
     * Compared with the speed's magnitude in pixels per second, so vx=1500 and vy=1500 give about
     * 2121 and make a fling.
     */
    private static final int FLING_SPEED = 2000;
    private float downX, downY;
    /**
     * pinch holds only while two fingers are down, while pinched stays set until the next
     * ACTION_DOWN so the finger left behind is not forwarded.
     */
    private boolean moved, pinch, pinched;
    private VelocityTracker velocity;
    private View view;

    /** The view last touched. */
    public View getView() { return view; }
    public int getPageCount() { return 0; }
    public int getCurrentPage() { return 0; }
    public void onFling(int xdir, int ydir) { }
    public boolean onZoomEnd(int zoom) { return false; }
    public void onPress(int x, int y) { }
    public void onGestureStart(double angle, double span) { }
    public void onGestureMove(double angle, double span) { }
    public void onFocusChanged(boolean has_focus) { }
    public void onTap(int x, int y) { }

    private static double angle(MotionEvent e) {
        // The angle in radians from pointer 0 to pointer 1, in the range -π..π as atan2 gives it.
        return Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0));
    }

    private static double span(MotionEvent e) {
        return Math.hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        this.view = view;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            moved = false;
            pinched = false;
            velocity = VelocityTracker.obtain();
            onFocusChanged(true);
            onPress((int)downX, (int)downY);
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            if (event.getPointerCount() == 2) {
                pinch = true;
                pinched = true;
                moved = true;
                // Stops parent views from taking over the gesture while two fingers move.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                onGestureStart(angle(event), span(event));
            }
            // Returning early keeps this event out of the tracker and away from the view.
            return true;
        case MotionEvent.ACTION_POINTER_UP:
            if (pinch) {
                pinch = false;
                // Passes the view's zoom only for a ChartModel, else 0; the result of onZoomEnd is
                // not used.
                onZoomEnd(view instanceof ChartModel ? ((ChartModel)view).getZoom() : 0);
            }
            return true;
        case MotionEvent.ACTION_MOVE:
            if (pinch && event.getPointerCount() >= 2) {
                onGestureMove(angle(event), span(event));
                return true;
            }
            // Once set, moved stays set until the next down, so moving back to the start does not
            // restore a tap.
            if (Math.hypot(event.getX() - downX, event.getY() - downY) > TAP_SLOP) moved = true;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (velocity != null) {
                velocity.addMovement(event);
                // 1000 gives the velocity in pixels per second, the unit of FLING_SPEED.
                velocity.computeCurrentVelocity(1000);
                int vx = (int)velocity.getXVelocity(), vy = (int)velocity.getYVelocity();
                velocity.recycle();
                // With the tracker cleared, the movement step below skips this final event.
                velocity = null;
                // A cancel only releases the tracker and gives neither a tap nor a fling.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (!moved) onTap((int)event.getX(), (int)event.getY());
                    else if (Math.hypot(vx, vy) > FLING_SPEED) onFling(vx, vy);
                }
            }
            onFocusChanged(false);
            break;
        }
        if (velocity != null) velocity.addMovement(event);
        // after a pinch the remaining finger does not scroll
        if (!pinched) view.onTouchEvent(event);
        return true;
    }
}
