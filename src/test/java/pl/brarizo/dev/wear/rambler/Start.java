/*
 * Runs the app under Robolectric with native graphics as a scripted session. start() starts the
 * face through a FaceHost, then reads whitespace-separated verb=argument steps from the start
 * system property and hands each to run(), which maps the verb onto one or two host calls. After
 * every step, pending messages are delivered and activities the step started are launched.
 * report() then prints new toasts and notifications, draws the front screen to a numbered PNG and
 * prints its visible texts. Every frame the host reports through onFrame is saved as a face PNG,
 * and the counters give each file a running number.
 */
package pl.brarizo.dev.wear.rambler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the watch's system does, and plays the user and the phone by the steps given in
 * -Dstart="..." (see the README). Frames of the face and the screens that open go to target/start
 * as PNG; screen texts and toasts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Relative to the working directory; start() creates it before anything is saved.
     */
    private final File out = new File("target/start");
    private final FaceHost host = new FaceHost();
    /**
     * frames and shots number the face and screen PNGs; toasts counts the toasts already printed,
     * so report() prints only the later ones.
     */
    private int frames, shots, toasts;
    /**
     * Notifications report() has already printed, so each one is printed only the first time it
     * turns up.
     */
    private final List<Notification> notifications = new ArrayList<>();

    @Test
    public void start() throws Exception {
        out.mkdirs();
        // Set before startFace so that any frame the host reports from then on is saved; names run
        // face-0001.png, face-0002.png and so on, and sort in order up to 9999.
        host.onFrame = () -> save(host.frame, String.format("face-%04d.png", ++frames));
        // The shape flag is true unless start.shape is exactly "square", so an unset property
        // gives true.
        host.grantPermissions().startFace(!"square".equals(System.getProperty("start.shape")));
        host.tick(2);
        // Trimming first keeps leading blanks from yielding an empty first step; an empty or unset
        // property splits to a single empty string, which the next check skips.
        for (String step : System.getProperty("start", "").trim().split("\\s+")) {
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("> " + step);
            // Only the first '=' splits verb from argument, and underscores in the argument become
            // spaces so a step can carry a spaced label: click=Turn_back runs verb click with
            // "Turn back". A step with no '=' gets an empty argument.
            run(step.substring(0, step.indexOf('=') < 0 ? step.length() : step.indexOf('=')),
                    step.indexOf('=') < 0 ? "" : step.substring(step.indexOf('=') + 1).replace('_', ' '));
            // Done after every step, so the messages and activity starts the step caused are
            // handled before the screen is reported.
            host.deliverMessages();
            host.launchStartedActivities();
            report();
        }
        host.tick(2);
        System.out.println(frames + " face frames and " + shots + " screens in " + out);
    }

    private void run(String verb, String arg) throws Exception {
        // Comma-separated parts for the verbs that take several numbers; an empty argument yields
        // one empty part.
        String[] a = arg.split(",");
        switch (verb) {
            case "tick":
                host.tick(Integer.parseInt(arg));
                break;
            case "fix":
                // The argument is lat,lon[,speed[,bearing]]; a missing speed is 0 and a missing
                // bearing is -1, so fix=38.7,-9.14 calls fix(38.7, -9.14, 0, -1).
                host.fix(Double.parseDouble(a[0]), Double.parseDouble(a[1]),
                        a.length > 2 ? Float.parseFloat(a[2]) : 0, a.length > 3 ? Float.parseFloat(a[3]) : -1);
                host.tick(1);
                break;
            case "tap":
            case "longtap":
                // tap=x,y and longtap=x,y share this call; only the verb decides the long flag.
                host.touch(Float.parseFloat(a[0]), Float.parseFloat(a[1]), verb.equals("longtap"));
                break;
            case "ambient":
                // Only the exact argument "on" switches ambient on; anything else, including no
                // argument, switches it off.
                host.ambient("on".equals(arg));
                host.tick(1);
                break;
            case "gpx":
                host.phoneSendsGpx(new File(arg));
                host.tick(1);
                break;
            case "autoroutes":
                host.phoneSendsAutoRoutes(arg);
                host.tick(1);
                break;
            case "steps":
                host.steps(Integer.parseInt(arg));
                host.tick(1);
                break;
            case "screen":
                // screen=Name loads Name from this class's package; a missing class throws
                // ClassNotFoundException and a non-Activity throws ClassCastException, ending the
                // run.
                host.open(Class.forName(getClass().getPackage().getName() + "." + arg).asSubclass(Activity.class), true);
                break;
            case "click":
            case "longclick":
                host.press(arg, verb.equals("longclick"));
                break;
            case "pick":
                host.pick(arg);
                break;
            case "back":
                host.back();
                break;
            case "menu":
                host.menu(arg);
                break;
            default:
                // A misspelt verb fails the run rather than being skipped.
                throw new IllegalArgumentException("unknown step " + verb);
        }
    }

    /** Prints new toasts and notifications, and draws and prints what is in front. */
    private void report() {
        // The shadow's list keeps every toast shown so far; the loop resumes at the saved count.
        List<Toast> shown = shadowOf(host.app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            // The text is read by reflection from the shadow's text field.
            System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        }
        for (Notification n : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (!notifications.contains(n) && notifications.add(n)) {
                System.out.println("  notification: " + n.extras.get(Notification.EXTRA_TITLE) + "\n" + n.extras.get(Notification.EXTRA_TEXT));
            }
        }
        // With nothing in front, there is no screen to draw or print.
        View root = host.front();
        if (root == null) {
            return;
        }
        // An open dialog wins over the activity under it, both for the file name and for the drawn
        // height, which is then the watch size.
        String name = FaceHost.dialog() != null ? "dialog" : host.top().getClass().getSimpleName();
        save(FaceHost.draw(root, FaceHost.dialog() != null ? FaceHost.SIZE : height(root)), String.format("screen-%02d-%s.png", ++shots, name));
        System.out.println("  " + name + ":");
        printTexts(root);
    }

    /** A phone screen (the companion's configuration) is drawn whole, as high as its content. */
    private int height(View root) {
        // Watch screens are drawn square at SIZE; only screens the host reports as on the phone
        // are measured.
        if (!host.onPhone(host.top().getClass())) {
            return FaceHost.SIZE;
        }
        // Width is fixed at SIZE and height is left free, so the measured height is the content's
        // own height. The max keeps short content at SIZE: 900 px of content gives 900, and 200 px
        // gives SIZE.
        root.measure(View.MeasureSpec.makeMeasureSpec(FaceHost.SIZE, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        return Math.max(FaceHost.SIZE, root.getMeasuredHeight());
    }

    /**
     * Walks the tree depth-first. A view that is not VISIBLE is skipped with all its children,
     * empty texts are not printed, and disabled views are marked (off).
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("    " + (view.isEnabled() ? "" : "(off) ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void save(Bitmap bitmap, String name) {
        // The quality value 100 is ignored for PNG, which is lossless; a write failure is rethrown
        // unchecked and ends the run.
        try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
