// Stand-in for the wearable support library's CanvasWatchFaceService: a watch face drawn on a
// Canvas. Its Engine keeps the SurfaceHolder it is created with, and invalidate() draws one frame
// on it while visible: lockCanvas, onDraw(canvas, surface frame), unlockCanvasAndPost.
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public class CanvasWatchFaceService extends WatchFaceService {
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends WatchFaceService.Engine {
        private SurfaceHolder mHolder;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mHolder = holder;
        }

        public void invalidate() {
            if (!isVisible()) {
                return;
            }
            Canvas canvas = mHolder.lockCanvas();
            try {
                onDraw(canvas, mHolder.getSurfaceFrame());
            } finally {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
