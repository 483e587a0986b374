// Stand-in for the wearable support library's WatchFaceStyle: how the system UI is asked to show
// cards, background and status bar over the watch face; the builder keeps what it is given.
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    private int mCardPeekMode;
    private int mBackgroundVisibility;
    private int mStatusBarGravity;
    private boolean mShowSystemUiTime;
    private boolean mAcceptsTapEvents;

    public static class Builder {
        private final WatchFaceStyle mStyle = new WatchFaceStyle();

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int peekMode) {
            mStyle.mCardPeekMode = peekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            mStyle.mBackgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setStatusBarGravity(int statusBarGravity) {
            mStyle.mStatusBarGravity = statusBarGravity;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            mStyle.mShowSystemUiTime = showSystemUiTime;
            return this;
        }

        public Builder setAcceptsTapEvents(boolean acceptsTapEvents) {
            mStyle.mAcceptsTapEvents = acceptsTapEvents;
            return this;
        }

        public WatchFaceStyle build() {
            return mStyle;
        }
    }
}
