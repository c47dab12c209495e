/*
 * Runs the app on this machine as a single Robolectric test. start sorts the start.args words into
 * intent extras, a track file or the activity class, then grants the location and notification
 * permissions, builds the activity and lets Host settle it for four seconds. Fixes read from the
 * track then go through Host one at a time, each followed by a confirm of any dialog. The
 * screenshot and the printed texts show the screen after the last fix.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import track.GpxReader;
import track.TrackFile;

/**
 * The app's start on this machine: Robolectric is its host. Run by the start script as
 * `-Dstart.args="[activity class] [track.trk|track.gpx] [key=value ...]"`. It launches the activity,
 * does the host's part that Robolectric leaves undone (creates the services that the app starts and
 * gives them their start commands, feeds GPS fixes from the track file one a second), then writes a
 * screenshot to target/screenshot.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * One Host serves the whole run, since it keeps the controllers of the services it has started
     * and sends later start commands to them.
     */
    private final Host host = new Host();

    @Test
    public void start() throws Exception {
        String activityName = "com.cyratia.stracks.sTracksActivity";
        File trackFile = null;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // An unset property yields one empty word, which the loop skips. For example, "x.Main
        // ride.gpx demo=true" gives activity x.Main, track ride.gpx and a boolean extra demo. A
        // second plain word would replace the activity, because the last one wins.
        for (String arg : System.getProperty("start.args", "").trim().split("\\s+")) {
            // eq > 0 needs a key before '=', so a word like "=x" is taken as a track or an
            // activity name instead.
            int eq = arg.indexOf('=');
            if (arg.isEmpty()) {
                continue;
            } else if (eq > 0) {
                putExtra(intent, arg.substring(0, eq), arg.substring(eq + 1));
            } else if (arg.endsWith(".trk") || arg.endsWith(".gpx")) {
                trackFile = new File(arg).getAbsoluteFile();
            } else {
                activityName = arg;
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        // The user's answer to the location permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        intent.setClassName(app, activityName);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(activityName);
        // setup takes the activity through its lifecycle until it is visible, before any time
        // passes.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        host.settle(4);

        if (trackFile != null) {
            for (Location fix : readFixes(trackFile)) {
                host.fix(fix);
                // The user says yes when the app asks, e.g. to start recording once moving.
                host.confirm();
            }
        }
        screenshot(activity);
        printTexts(activity.getWindow().getDecorView(), "");
    }

    /**
     * Only the exact words true and false become booleans. One to nine digits with an optional
     * minus become an int, and that length always fits, so parseInt can't overflow. "10000000000"
     * or "True" stay strings.
     */
    private static void putExtra(Intent intent, String key, String value) {
        if (value.equals("true") || value.equals("false")) {
            intent.putExtra(key, Boolean.parseBoolean(value));
        } else if (value.matches("-?\\d{1,9}")) {
            intent.putExtra(key, Integer.parseInt(value));
        } else {
            intent.putExtra(key, value);
        }
    }

    /**
     * The extension picks the reader: .gpx goes to GpxReader, anything else to TrackFile. Each
     * point is copied into a new Location, so the list holds objects of its own.
     */
    private static List<Location> readFixes(File file) {
        List<Location> fixes = new ArrayList<>();
        if (file.getName().endsWith(".gpx")) {
            new GpxReader(file) {
                @Override
                public boolean acceptPoint(int lineNr, Location loc, int heartRate, int power) {
                    fixes.add(new Location(loc));
                    return true;
                }
            }.readTrack();
        } else {
            new TrackFile(file) {
                @Override
                public boolean onPointRead(int n, Location location, double distance, double speed, double ascent, int heartRate, int power) {
                    fixes.add(new Location(location));
                    return true;
                }
            }.read();
        }
        return fixes;
    }

    private static void screenshot(Activity activity) throws Exception {
        Bitmap bitmap = Host.draw(activity.getWindow().getDecorView());
        // The path is relative to the working directory, and mkdirs creates target if it is
        // missing.
        File out = new File("target/screenshot.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /**
     * A view that is invisible or gone is skipped together with all its children. The indent is
     * passed on unchanged, so every printed line carries the same prefix.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
