package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part that Robolectric leaves undone, for the start and the tests: it creates the
 * services that the app starts and gives them their start commands, lets time pass, and feeds
 * GPS fixes.
 */
public final class Host {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** Lets a number of seconds pass, starting each service that the app asked for meanwhile. */
    public void settle(double seconds) {
        // The app's background threads sleep in real time, so each simulated tenth of a second
        // also lets a real one pass.
        for (int tenth = 0; tenth < Math.round(seconds * 10); tenth++) {
            startServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        startServices();
    }

    /** A GPS fix now, as the location manager hands it to the app, then a second passes. */
    public void fix(Location fix) {
        fix.setProvider(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        settle(1);
    }

    /** The user answers yes to the dialog on the screen, if one asks. */
    public void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The view drawn as the screen draws it (native graphics where the test asks for them). */
    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** How many pixels of this colour the view draws. */
    public static long pixels(View view, int color) {
        Bitmap bitmap = draw(view);
        int[] all = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(all, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return IntStream.of(all).filter(p -> p == color).count();
    }

    /** The service that the app started under this class, once it runs. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    @SuppressWarnings("unchecked")
    public void startServices() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (next.getComponent() == null) {
                continue;
            }
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), next).create();
                    services.put(name, controller);
                }
                controller.withIntent(next).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                System.out.println("service not in the build: " + name);
            }
        }
    }
}
