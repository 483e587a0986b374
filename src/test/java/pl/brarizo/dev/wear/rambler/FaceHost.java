package pl.brarizo.dev.wear.rambler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.WatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowInsets;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The system's part around the watch face, for the start and the tests: grants what the user
 * allows, creates ActiveWatchFace and its engine on a bitmap-backed surface, lets time pass, feeds
 * GPS fixes and taps, plays the phone on the data layer, and launches the activities that the code
 * starts (the face is hidden while one is in front).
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
        GoogleApiClient phone = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        phone.blockingConnect(30, TimeUnit.SECONDS);
        PutDataMapRequest request = PutDataMapRequest.create(path);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            request.getDataMap().putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Wearable.DataApi.putDataItem(phone, request.asPutDataRequest().setUrgent());
        idle();
    }

    /**
     * Launches every activity that the code has started, as the system would, and ends those that
     * finished; the face is visible only while no activity is in front.
     */
    void launchStartedActivities() throws Exception {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (activities.isEmpty()) {
                engine.onVisibilityChanged(false);
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activities.add(Robolectric.buildActivity(type, intent).setup());
            idle();
            changed = true;
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
                changed = true;
                if (activities.isEmpty()) {
                    engine.onVisibilityChanged(true);
                }
            }
        }
        idle();
        if (changed) {
            launchStartedActivities();
        }
    }

    /** The activity in front, or null. */
    Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** The showing dialog, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Draws a view tree on a watch-sized bitmap. */
    static Bitmap draw(View root) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, SIZE, SIZE);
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
