/*
 * Robolectric tests that open the face's config screens as the phone's companion app or the
 * watch's picker would, through a shared FaceHost. The setup puts the face's static settings back
 * to known values and starts a round face with every permission granted. Each test works a screen
 * with the helpers below, which act on host.top() and the dialog in front. It then checks the
 * face's static fields, the engine's private fields, the watch's config data item at PATH, and the
 * phone's Rambler.properties file.
 */
package pl.brarizo.dev.wear.rambler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import pt.elvenex.geo.Units;
import pt.elvenex.rambler.json.RSON;
import pt.elvenex.rambler.types.WatchConfig;

/** The config screens as the watch and the phone open them, and what the face makes of them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigScreensTest {
    /**
     * Path of the watch's config data item, read back by configItem; messages sent to any other
     * path must leave it as it was.
     */
    private static final String PATH = "/watch_face_config/Rambler177";
    private final FaceHost host = new FaceHost();

    @Before
    public void startFace() throws Exception {
        // The settings live in static fields that outlive a single test, so each test starts them
        // from these values, and the asserts can tell a change from a default.
        Data.watchConfig = new WatchConfig();
        Data.ramblerProperties = new Properties();
        Data.analogLayout = false;
        Data.mIsMagnetometerAvailable = false;
        Data.mNavigateTo = 3;
        WatchFaceUtil.mUnits = 0;
        WatchFaceUtil.mThresholdDistance = 50;
        WatchFaceUtil.mRegularMode = -100;
        WatchFaceUtil.mProEnabled = false;
        WatchFaceUtil.mPeerId = null;
        ActiveWatchFace.mSwapFrequencyFromSettings = 2;
        // Permissions are granted before the face is created, and the face is shown on a round
        // screen.
        host.grantPermissions().startFace(true);
    }

    @Test
    public void commonSettingsSentReachTheVisibleFaceAndThePhonesFile() throws Exception {
        // The second argument true adds the PEER_ID extra "watch", which is the node id that
        // messages are sent to.
        Activity screen = host.open(CommonConfigActivity.class, true);
        click(R.id.button_units);
        choose(1); // imperial
        click(R.id.button_refresh);
        choose(0); // 5 s
        click(R.id.button_clock);
        choose(0); // 12 h
        click(R.id.button_threshold);
        type("120");
        click(R.id.more_button);
        choose(1); // not at named waypoints
        click(R.id.send_settings_button);
        // Sending only queues the message; without this the asserts would still read the values
        // from before the send.
        host.deliverMessages();

        assertEquals(Units.IMPERIAL.getCode(), WatchFaceUtil.mUnits);
        assertEquals(120, WatchFaceUtil.mThresholdDistance);
        assertTrue(host.service.m12HoursClock);
        // The engine keeps its refresh label in a private field, so it is read by reflection.
        assertEquals("5\"", ReflectionHelpers.getField(host.engine, "mGpsRefreshTxt"));
        // The phone screen also stores its WatchConfig as RSON under watchConfig, so the settings
        // survive on the phone.
        WatchConfig saved = RSON.parseWatchConfig(phoneFile(screen).getProperty("watchConfig"));
        assertEquals(Units.IMPERIAL, saved.units);
        assertEquals(120, saved.proximityThreshold);
        assertFalse(saved.vibrateOnNamedWaypoints);
    }

    @Test
    public void widgetSetsLeaveWithBackAndTheFaceReadsThemWhenShownAgain() throws Exception {
        host.open(ActiveConfigActivity.class, true);
        // The face is hidden by hand here, so that showing it again at the end is the event under
        // test.
        host.engine.onVisibilityChanged(false);
        click(R.id.set1_tl);
        choose(9); // ALT
        click(R.id.button_swap);
        choose(0); // 10 s
        // The widget screen has no send in this test: back alone must send the settings and finish
        // the screen.
        host.back();
        host.deliverMessages();
        assertTrue(host.top().isFinishing());

        host.engine.onVisibilityChanged(true);
        host.idle();
        // The list position chosen, 9, is the value the engine stores for the top-left widget.
        assertEquals(9, (int) ReflectionHelpers.getField(host.engine, "mTopLeftSet1Widget"));
        assertEquals(10, ActiveWatchFace.mSwapFrequencyFromSettings);
    }

    @Test
    public void defaultsMenuPutsTheDefaultsBackOnlyOnOk() throws Exception {
        Activity screen = host.open(CommonConfigActivity.class, true);
        click(R.id.button_units);
        choose(2); // nautical
        // Cancelling the defaults dialog must leave the nautical choice in the file.
        shadowOf(screen).clickMenuItem(R.id.defaults);
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Units.NAUTICAL, RSON.parseWatchConfig(phoneFile(screen).getProperty("watchConfig")).units);

        shadowOf(screen).clickMenuItem(R.id.defaults);
        button(DialogInterface.BUTTON_POSITIVE);
        // OK resets both the button's label and the saved file to metric.
        assertEquals("Units: metric", ((Button) screen.findViewById(R.id.button_units)).getText().toString());
        assertEquals(Units.METRIC, RSON.parseWatchConfig(phoneFile(screen).getProperty("watchConfig")).units);
    }

    @Test
    public void aMessageReplacesOnlyItsKeysInTheWatchsConfigItemAndNamesThePeer() throws Exception {
        // The test's own client plays the phone; messages go to node "watch" and come back through
        // the same device's listener.
        GoogleApiClient client = new GoogleApiClient.Builder(host.app).addApi(Wearable.API).build();
        client.blockingConnect(30, TimeUnit.SECONDS);
        DataMap stored = configItem();
        // A key that no message carries, so the merge can be told apart from a replacement.
        stored.putString("ROUTES", "kept");
        WatchFaceUtil.putConfigDataItem(client, stored);
        send(client, PATH, "SETTINGS", "{\"u\":2}");
        // Same key but another path: units must stay nautical (code 2) and SETTINGS must keep u 2.
        send(client, "/Rambler/w3wResult", "SETTINGS", "{\"u\":1}");

        DataMap merged = configItem();
        assertEquals("kept", merged.getString("ROUTES"));
        assertEquals("{\"u\":2}", merged.getString("SETTINGS"));
        assertEquals(0, merged.getInt("PRO_ENABLED"));
        assertEquals(Units.NAUTICAL.getCode(), WatchFaceUtil.mUnits);
        // the face's statistics go back to the sender (here the one device's own listener)
        WatchFaceCommon.sendString(client, "STATISTICS", "stats");
        host.deliverMessages();
        assertEquals("stats", configItem().getString("STATISTICS"));
    }

    @Test
    public void withoutAPeerTheScreenSaysSoAndBackSendsNothing() throws Exception {
        // Opened without a peer, the screen shows a dialog at once, which the next line dismisses
        // with OK.
        host.open(CommonConfigActivity.class, false);
        assertNotNull(FaceHost.dialog());
        button(DialogInterface.BUTTON_POSITIVE);
        // the settings on the phone can still be read and changed
        assertEquals("Units: metric", label(R.id.button_units));
        host.back();
        host.deliverMessages();
        // An empty SETTINGS means back sent nothing to the watch.
        assertEquals("", configItem().getString("SETTINGS"));

        host.open(ActiveConfigActivity.class, false);
        button(DialogInterface.BUTTON_POSITIVE);
        // 2 s comes from the swap frequency set in the setup.
        assertEquals("Swap sets every 2 s", label(R.id.button_swap));
    }

    @Test
    public void aLongPressShowsOnlyTheHelp() throws Exception {
        host.open(ActiveConfigActivity.class, true);
        // A real held touch goes through the view's long-press timeout, not just performLongClick.
        hold(R.id.send_settings_button);
        host.deliverMessages();
        assertEquals(host.app.getString(R.string.help_send), message());
        assertEquals("", configItem().getString("SETTINGS"));
        // The first back closes the help dialog and the second closes the screen.
        host.back();
        host.back();

        host.open(CommonConfigActivity.class, true);
        hold(R.id.button_refresh);
        assertEquals(host.app.getString(R.string.help_refresh), message());
        host.back();
        // The help dialog is gone after one back, even though the screen itself stays open.
        assertNull(FaceHost.dialog());
    }

    @Test
    public void settingsFileThatCannotBeOpenedLeavesTheScreensWorking() throws Exception {
        // A directory under the file's name makes every open of the settings file fail.
        assertTrue(new File(host.app.getExternalFilesDir(null), "Rambler.properties").mkdirs());
        host.open(CommonConfigActivity.class, true);
        click(R.id.button_units);
        choose(1); // imperial, kept in memory
        assertEquals("Units: imperial", label(R.id.button_units));
        host.back();
        host.open(ActiveConfigActivity.class, true);
        // The other screen still opens, with the default swap frequency.
        assertEquals("Swap sets every 2 s", label(R.id.button_swap));
    }

    @Test
    public void analogChoiceReachesTheFaceAndItsNextStart() throws Exception {
        host.open(LVWearableConfigActivity.class, false);
        click(R.id.layout_analog);
        click(R.id.regularButtonOK);
        // Runs what OK started, as the system would, before the stored state is checked.
        host.launchStartedActivities();

        assertTrue(Data.analogLayout);
        assertTrue(host.app.getSharedPreferences("Rambler", 0).getBoolean("analog", false));
        // Clearing the static and starting a fresh face proves the choice is read back from the
        // shared preferences.
        Data.analogLayout = false;
        new FaceHost().startFace(true);
        assertTrue(Data.analogLayout);
    }

    @Test
    public void regularModeWithoutMagnetometerOffersOnlyLocation() throws Exception {
        Activity screen = host.open(RegularWearableConfigActivity.class, false);
        // The setup reports no magnetometer, so both compass modes must be off.
        assertFalse(screen.findViewById(R.id.mode_compass).isEnabled());
        assertFalse(screen.findViewById(R.id.mode_auto).isEnabled());
        click(R.id.mode_location);
        click(R.id.regularButtonOK);
        // Location mode is 1, unlike the -100 from the setup.
        assertEquals(1, WatchFaceUtil.mRegularMode);
        assertTrue(screen.isFinishing());
    }

    private String label(int id) {
        return ((Button) host.top().findViewById(id)).getText().toString();
    }

    /** A finger held on the view (scrolled into sight), then lifted. */
    private void hold(int id) {
        View view = host.top().findViewById(id);
        // Scrolls the view into the window first, or its centre could fall outside what the touch
        // reaches.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        host.idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre of the view in window coordinates, held long enough for a long press.
        host.touch(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, true);
    }

    private static String message() {
        return ((TextView) FaceHost.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void click(int id) {
        host.top().findViewById(id).performClick();
        // Lets the work posted by the click run before the next step.
        host.idle();
    }

    /** Chooses (or ticks) an item of the showing list dialog, then OK. */
    private void choose(int item) {
        ((AlertDialog) FaceHost.dialog()).getListView().performItemClick(null, item, item);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    /** Types the number into the showing number dialog, leaves the field, then OK. */
    private void type(String number) {
        // Sets the number picker's text field and then clears its focus, so the picker takes the
        // typed value.
        host.pick(number);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    private void button(int which) {
        ((AlertDialog) FaceHost.dialog()).getButton(which).performClick();
        // Runs the dialog's handlers and anything they post.
        host.idle();
    }

    private void send(GoogleApiClient phone, String path, String key, String value) throws Exception {
        DataMap message = new DataMap();
        message.putString(key, value);
        // The node id matches the PEER_ID that open() puts on the intent.
        Wearable.MessageApi.sendMessage(phone, "watch", path, message.toByteArray());
        host.deliverMessages();
    }

    private DataMap configItem() {
        // One-element array so the callback lambda can store its result.
        DataMap[] item = new DataMap[1];
        GoogleApiClient watch = new GoogleApiClient.Builder(host.app).addApi(Wearable.API).build();
        watch.blockingConnect(30, TimeUnit.SECONDS);
        // A wear URI with the path and no host names the item on any node.
        Wearable.DataApi.getDataItem(watch, new Uri.Builder().scheme("wear").path(PATH).build())
                .setResultCallback(result -> item[0] = DataMapItem.fromDataItem(result.getDataItem()).getDataMap());
        // The result callback runs only when the main looper runs, so item[0] stays null until
        // then.
        host.idle();
        return item[0];
    }

    private static Properties phoneFile(Activity screen) throws Exception {
        Properties properties = new Properties();
        // Reads the file that the phone screens write in the app's external files directory.
        try (FileInputStream in = new FileInputStream(new File(screen.getExternalFilesDir(null), "Rambler.properties"))) {
            properties.load(in);
        }
        return properties;
    }
}
