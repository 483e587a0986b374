package pl.brarizo.dev.wear.rambler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.WatchFaceService;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import pt.elvenex.gpx.beans.Gpx;
import pt.elvenex.gpx.beans.Point;
import pt.elvenex.rambler.gpx.io.RamblerGpxFileIo;
import pt.elvenex.rambler.json.RSON;

/**
 * The system's part around the watch face, for the start and the tests: grants what the user
 * allows, creates ActiveWatchFace and its engine on a bitmap-backed surface, lets time pass, feeds
 * GPS fixes and taps, presses what the user presses on the screen in front, plays the phone on the
 * data layer, and launches the activities that the code starts (the face is hidden while one is in
 * front, and an activity is paused and stopped while another one is over it). The watch's screens
 * fill a watch's screen of the face's size and shape; the phone's are in a phone's window.
 */
class FaceHost {
    static final int SIZE = 320;

    final Application app = RuntimeEnvironment.getApplication();
    final Bitmap frame = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
    /** Called with each frame that the engine draws. */
    Runnable onFrame = () -> { };
    ActiveWatchFace service;
    WatchFaceService.Engine engine;
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Activities paused and stopped because another one opened over them. */
    private final Set<ActivityController<? extends Activity>> covered = new HashSet<>();
    /** The phone's screen, as Robolectric's default qualifiers give it. */
    private final String phone = RuntimeEnvironment.getQualifiers();
    /** The shape of the watch's screen, as the face is shown. */
    private boolean round = true;

    /** The watch is offline here, so nothing (osmdroid's tile downloader among others) reaches a server. */
    FaceHost() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Grants the manifest's permissions, as the user's "allow". */
    FaceHost grantPermissions() throws Exception {
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);
        return this;
    }

    /**
     * Creates the face as the system does, shows it and lets the first events run. The device's
     * clock starts at the wall time, and the device has a step counter.
     */
    FaceHost startFace(boolean round) {
        this.round = round;
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        service = Robolectric.buildService(ActiveWatchFace.class).create().get();
        engine = ((WatchFaceService) service).onCreateEngine();
        SurfaceHolder holder = new BitmapSurfaceHolder();
        engine.onCreate(holder);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, SIZE, SIZE);
        engine.onVisibilityChanged(true);
        idle();
        return this;
    }

    /** Lets the main looper run what is due now. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given seconds pass, with the time tick that the system sends every minute. */
    void tick(int seconds) {
        for (int s = 1; s <= seconds; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (SystemClock.uptimeMillis() / 1000 % 60 == 0 && engine != null) {
                engine.onTimeTick();
            }
        }
        idle();
    }

    /** One GPS fix, as the device's GPS gives it. */
    void fix(double lat, double lon, float speed, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setSpeed(speed);
        if (bearing >= 0) {
            location.setBearing(bearing);
        }
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** The step counter's count of steps since boot, as the sensor reports it. */
    void steps(int count) {
        Sensor counter = sensors().getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{count}).build());
        idle();
    }

    private SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /** A tap on the face: touch, then tap, as the system reports it. */
    void tap(int x, int y) {
        long now = System.currentTimeMillis();
        engine.onTapCommand(WatchFaceService.TAP_TYPE_TOUCH, x, y, now);
        engine.onTapCommand(WatchFaceService.TAP_TYPE_TAP, x, y, now);
        idle();
    }

    void ambient(boolean on) {
        engine.onAmbientModeChanged(on);
        idle();
    }

    /** The phone's side: puts a data item with the given keys and values at the path. */
    void phonePuts(String path, String... keysAndValues) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            request.getDataMap().putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Wearable.DataApi.putDataItem(phone(), request.asPutDataRequest().setUrgent());
        idle();
    }

    private GoogleApiClient phone() {
        GoogleApiClient phone = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        phone.blockingConnect(30, TimeUnit.SECONDS);
        return phone;
    }

    /**
     * The phone's screen sends a GPX file through GPXFragmentActivity.sendItemsInBackground
     * (/Rambler/routes): its routes as ROUTES when it has routes, then its POIs as POIS when it has
     * POIs, each RSON with a time stamp, and each send's toast shown before the next.
     */
    void phoneSendsGpx(File file) throws Exception {
        Gpx gpx = RamblerGpxFileIo.parseIn(file);
        GPXFragmentActivity screen = Robolectric.buildActivity(GPXFragmentActivity.class).create().get();
        GoogleApiClient client = phone();
        String stamp = "tMsTmP:" + System.currentTimeMillis();
        if (!gpx.getRoutes().isEmpty()) {
            screen.itemsToSend = gpx.getRoutes().size();
            screen.sendItemsInBackground(client, "ROUTES", RSON.stringifyRoutes(gpx.getRoutes()) + stamp, screen.TYPE_ROUTE);
            awaitToast(screen.itemsToSend + " " + app.getString(R.string.routes_sent), app.getString(R.string.route_sending_error));
        }
        JSONArray pois = new JSONArray();
        for (Point poi : gpx.getPoints()) {
            pois.put(new JSONObject().put("lat", poi.getLatitude()).put("lon", poi.getLongitude())
                    .put("ele", poi.getElevation()).put("name", poi.getName()).put("type", poi.getType())
                    .put("desc", poi.getDescription()).put("cmt", poi.getComment()));
        }
        if (pois.length() > 0) {
            screen.itemsToSend = pois.length();
            screen.sendItemsInBackground(client, "POIS", pois + stamp, screen.TYPE_POI);
            awaitToast(screen.itemsToSend + " " + app.getString(R.string.poi_sent), app.getString(R.string.poi_sending_error));
        }
    }

    /** Lets the main looper run until a new toast reads one of the texts (at most 30 s). */
    private void awaitToast(String... texts) throws InterruptedException {
        List<String> wanted = Arrays.asList(texts);
        int seen = shadowOf(app).getShownToasts().size();
        for (int i = 0; i < 3000; i++) {
            idle();
            List<Toast> shown = shadowOf(app).getShownToasts();
            for (; seen < shown.size(); seen++) {
                if (wanted.contains(ReflectionHelpers.<Object>getField(shadowOf(shown.get(seen)), "text").toString())) {
                    return;
                }
            }
            Thread.sleep(10);
        }
    }

    /**
     * The phone answers the watch's road-route request (/Rambler/autoroutes) with a GPX file's
     * routes, or with ERROR when it found none.
     */
    void phoneSendsAutoRoutes(String fileOrError) throws Exception {
        phonePuts("/Rambler/autoroutes", "GOOGLE_ROUTES", (fileOrError.equals("ERROR") ? fileOrError
                : RSON.stringifyRoutes(RamblerGpxFileIo.parseIn(new File(fileOrError)).getRoutes())) + "tMsTmP:" + System.currentTimeMillis());
    }

    /**
     * Waits until the messages sent so far have reached their listener service (delivered in order
     * on the stand-in's worker thread), then lets the main looper run what they posted.
     */
    void deliverMessages() throws Exception {
        ((ExecutorService) ReflectionHelpers.getField(Wearable.MessageApi, "mWorker")).submit(() -> { })
                .get(30, TimeUnit.SECONDS);
        idle();
    }

    /** A finger at x,y on the screen in front (the face when nothing is), lifted at once or after a long press. */
    void touch(float x, float y, boolean hold) {
        View root = front();
        if (root == null) {
            tap((int) x, (int) y);
            return;
        }
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Presses (or long-presses) the view in front that reads the text; one that is off can't be pressed. */
    void press(String text, boolean longPress) {
        View view = find(front(), text);
        if (view == null || !view.isEnabled()) {
            throw new IllegalArgumentException((view == null ? "nothing reads \"" : "off: \"") + text + "\"");
        }
        if (longPress) {
            view.performLongClick();
        } else {
            view.performClick();
        }
        idle();
    }

    /**
     * Picks the item of the showing list that starts with the text, or types the number into the
     * showing number wheel and leaves it.
     */
    void pick(String text) {
        EditText typed = first(first(dialog().getWindow().getDecorView(), NumberPicker.class), EditText.class);
        if (typed != null) {
            typed.requestFocus();
            typed.setText(text);
            typed.clearFocus();
            idle();
            return;
        }
        ListView list = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).startsWith(text)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("no item \"" + text + "\"");
    }

    /** The back key, as the system delivers it to the window in front (a dialog, else the activity). */
    void back() {
        Window.Callback front = dialog() != null ? dialog() : top();
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Chooses the item of the front screen's options menu that reads the text. */
    void menu(String text) {
        Menu menu = shadowOf(top()).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equalsIgnoreCase(text)) {
                top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("no menu item \"" + text + "\"");
    }

    /** The screen in front: the showing dialog's window, else the front activity's, else null. */
    View front() {
        Dialog dialog = dialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        return top() == null ? null : top().getWindow().getDecorView();
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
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

    /**
     * Launches every activity that the code has started, as the system would, and ends those that
     * finished; the face is visible only while no watch screen is in front (the phone's screens
     * leave it alone).
     */
    void launchStartedActivities() throws Exception {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!onPhone(type) && watchScreens() == 0) {
                engine.onVisibilityChanged(false);
            }
            if (!activities.isEmpty() && covered.add(activities.get(activities.size() - 1))) {
                activities.get(activities.size() - 1).pause().stop();
            }
            RuntimeEnvironment.setQualifiers(onPhone(type) ? phone : "w" + SIZE + "dp-h" + SIZE + "dp-" + (round ? "round" : "notround") + "-watch");
            activities.add(Robolectric.buildActivity(type, intent).setup());
            idle();
            changed = true;
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                (covered.remove(controller) ? controller : controller.pause().stop()).destroy();
                activities.remove(controller);
                changed = true;
                if (!onPhone(controller.get().getClass()) && watchScreens() == 0) {
                    engine.onVisibilityChanged(true);
                }
            }
        }
        if (!activities.isEmpty() && covered.remove(activities.get(activities.size() - 1))) {
            activities.get(activities.size() - 1).restart().resume();
            changed = true;
        }
        idle();
        if (changed) {
            launchStartedActivities();
        }
    }

    private int watchScreens() {
        int count = 0;
        for (ActivityController<? extends Activity> controller : activities) {
            count += onPhone(controller.get().getClass()) ? 0 : 1;
        }
        return count;
    }

    /** Whether the activity is one of the phone's screens: the companion's configuration. */
    boolean onPhone(Class<?> type) {
        Intent companion = new Intent("pl.brarizo.dev.wear.rambler.CONFIG_ACTIVE")
                .addCategory("com.google.android.wearable.watchface.category.COMPANION_CONFIGURATION");
        for (ResolveInfo found : app.getPackageManager().queryIntentActivities(companion, 0)) {
            if (found.activityInfo.name.equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Opens a screen as the watch's picker, or with the PEER_ID extra the phone's companion app, does. */
    Activity open(Class<? extends Activity> screen, boolean fromPhone) throws Exception {
        Intent intent = new Intent(app, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (fromPhone) {
            intent.putExtra("android.support.wearable.watchface.extra.PEER_ID", "watch");
        }
        app.startActivity(intent);
        launchStartedActivities();
        return top();
    }

    /** The activity in front, or null. */
    Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** The showing dialog shown last by a resumed activity (the one in front), or null. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context context = shown.get(i).getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (shown.get(i).isShowing() && (!(context instanceof Activity) || ((Activity) context).isResumed())) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Draws a view tree on a watch-sized bitmap. */
    static Bitmap draw(View root) {
        return draw(root, SIZE);
    }

    /** Draws a view tree SIZE wide and the given height high, its buttons in their settled states. */
    static Bitmap draw(View root, int height) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, height, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, SIZE, height);
        // The system's draw pass tells the tree's scroll listeners after layout; the watch's list
        // dialogs place their buttons after the rows there.
        ReflectionHelpers.callInstanceMethod(root.getViewTreeObserver(), "dispatchOnScrollChanged");
        root.jumpDrawablesToCurrentState();
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The face's surface: a bitmap. */
    private class BitmapSurfaceHolder implements SurfaceHolder {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(frame);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            onFrame.run();
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, SIZE, SIZE);
        }

        @Override
        public Surface getSurface() {
            return null;
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }
}
