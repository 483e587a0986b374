package pl.brarizo.dev.wear.rambler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pt.elvenex.gpx.beans.Gpx;
import pt.elvenex.gpx.beans.Point;
import pt.elvenex.rambler.gpx.io.RamblerGpxFileIo;
import pt.elvenex.rambler.json.RSON;

/**
 * Starts the app as the watch's system does, and plays the user and the phone by the steps given in
 * -Dstart="..." (see the README). Frames of the face and the screens that open go to target/start
 * as PNG; screen texts and toasts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "pl.brarizo.dev.wear.rambler") // the app's clock is the device's
public class Start {
    private final File out = new File("target/start");
    private final FaceHost host = new FaceHost();
    private int frames, shots, toasts;
    private final List<Notification> notifications = new ArrayList<>();

    @Test
    public void start() throws Exception {
        out.mkdirs();
        host.onFrame = () -> save(host.frame, String.format("face-%04d.png", ++frames));
        host.grantPermissions().startFace(!"square".equals(System.getProperty("start.shape")));
        host.tick(2);
        for (String step : System.getProperty("start", "").trim().split("\\s+")) {
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("> " + step);
            run(step.substring(0, step.indexOf('=') < 0 ? step.length() : step.indexOf('=')),
                    step.indexOf('=') < 0 ? "" : step.substring(step.indexOf('=') + 1).replace('_', ' '));
            host.launchStartedActivities();
            report();
        }
        host.tick(2);
        System.out.println(frames + " face frames and " + shots + " screens in " + out);
    }

    private void run(String verb, String arg) throws Exception {
        String[] a = arg.split(",");
        switch (verb) {
            case "tick":
                host.tick(Integer.parseInt(arg));
                break;
            case "fix":
                host.fix(Double.parseDouble(a[0]), Double.parseDouble(a[1]),
                        a.length > 2 ? Float.parseFloat(a[2]) : 0, a.length > 3 ? Float.parseFloat(a[3]) : -1);
                host.tick(1);
                break;
            case "tap":
                host.tap(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                break;
            case "ambient":
                host.ambient("on".equals(arg));
                host.tick(1);
                break;
            case "gpx":
                sendGpx(new File(arg));
                host.tick(1);
                break;
            case "roads":
                String stamp = "tMsTmP:" + System.currentTimeMillis();
                host.phonePuts("/Rambler/autoroutes", "GOOGLE_ROUTES", (arg.equals("ERROR") ? arg
                        : RSON.stringifyRoutes(RamblerGpxFileIo.parseIn(new File(arg)).getRoutes())) + stamp);
                host.tick(1);
                break;
            case "steps":
                host.steps(Integer.parseInt(arg));
                host.tick(1);
                break;
            case "screen":
                Intent intent = new Intent(host.app, Class.forName(getClass().getPackage().getName() + "." + arg))
                        .putExtra("android.support.wearable.watchface.extra.PEER_ID", "watch")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                host.app.startActivity(intent);
                break;
            case "click":
            case "longclick":
                View view = find(root(), arg);
                if (view == null) {
                    throw new IllegalArgumentException("nothing reads \"" + arg + "\"");
                }
                if (verb.equals("click")) {
                    view.performClick();
                } else {
                    view.performLongClick();
                }
                host.idle();
                break;
            case "pick":
                pick(arg);
                break;
            case "back":
                host.top().onBackPressed();
                host.idle();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + verb);
        }
    }

    /** As the phone app sends them: all routes and all POIs, RSON with a time stamp. */
    private void sendGpx(File file) throws Exception {
        Gpx gpx = RamblerGpxFileIo.parseIn(file);
        JSONArray pois = new JSONArray();
        for (Point poi : gpx.getPoints()) {
            pois.put(new JSONObject().put("lat", poi.getLatitude()).put("lon", poi.getLongitude())
                    .put("ele", poi.getElevation()).put("name", poi.getName()).put("type", poi.getType())
                    .put("desc", poi.getDescription()).put("cmt", poi.getComment()));
        }
        String stamp = "tMsTmP:" + System.currentTimeMillis();
        host.phonePuts("/Rambler/routes", "ROUTES", RSON.stringifyRoutes(gpx.getRoutes()) + stamp,
                "POIS", pois + stamp);
    }

    /** Picks the list item that starts with the text in the showing dialog. */
    private void pick(String text) {
        ListView list = ((AlertDialog) FaceHost.dialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).startsWith(text)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                host.idle();
                return;
            }
        }
        throw new IllegalArgumentException("no item \"" + text + "\"");
    }

    /** The showing dialog's window, else the front activity's, else null. */
    private View root() {
        Dialog dialog = FaceHost.dialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        Activity top = host.top();
        return top == null ? null : top.getWindow().getDecorView();
    }

    private static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints new toasts and notifications, and draws and prints what is in front. */
    private void report() {
        List<Toast> shown = shadowOf(host.app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        }
        for (Notification n : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (!notifications.contains(n) && notifications.add(n)) {
                System.out.println("  notification: " + n.extras.get(Notification.EXTRA_TITLE) + "\n" + n.extras.get(Notification.EXTRA_TEXT));
            }
        }
        View root = root();
        if (root == null) {
            return;
        }
        String name = FaceHost.dialog() != null ? "dialog" : host.top().getClass().getSimpleName();
        save(FaceHost.draw(root), String.format("screen-%02d-%s.png", ++shots, name));
        System.out.println("  " + name + ":");
        printTexts(root);
    }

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
        try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
