// Stand-in for the wearable support library's WearableActivity: an Activity that may ask to stay
// on screen in ambient mode; setAmbientEnabled() records that wish.
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
    private boolean mAmbientEnabled;

    public void setAmbientEnabled() {
        mAmbientEnabled = true;
    }
}
