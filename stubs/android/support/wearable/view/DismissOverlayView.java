// Stand-in for the wearable support library's DismissOverlayView: a dark overlay, hidden until
// show(); a tap on it finishes its activity. showIntroIfNecessary() tells the intro text once per
// install (remembered in the overlay's own preferences), as a toast.
package android.support.wearable.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Toast;

public class DismissOverlayView extends FrameLayout {
    private int mIntroTextId;

    public DismissOverlayView(Context context) {
        this(context, null);
    }

    public DismissOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DismissOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(0xCC000000);
        setVisibility(GONE);
        setOnClickListener(view -> ((Activity) getContext()).finish());
    }

    public void setIntroText(int resId) {
        mIntroTextId = resId;
    }

    public void showIntroIfNecessary() {
        SharedPreferences prefs = getContext().getSharedPreferences("DismissOverlayView", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("intro_shown", false)) {
            Toast.makeText(getContext(), mIntroTextId, Toast.LENGTH_LONG).show();
            prefs.edit().putBoolean("intro_shown", true).apply();
        }
    }

    public void show() {
        setVisibility(VISIBLE);
    }
}
