package uk.co.obvetia.ravlib.platform.common;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the callback once on the handler's thread after a delay. Calling start again cancels the
 * pending run, so only the latest delay fires.
 */
public class DelayedCallbackManager {

    private Handler mHandler;
    private Runnable mCallback;

    private Timer mUpdateTimer = null;


    public DelayedCallbackManager(Handler handler, Runnable callback) {
        mHandler = handler;
        mCallback = callback;
    }

    public void start(long delay) {

        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
        }

        // post the callback to the handler once the delay has passed
        final Timer timer = new Timer("DelayedUpdater");
        mUpdateTimer = timer;
        mUpdateTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                mHandler.post(mCallback);
                // The timer's thread ends once its one task has run
                timer.cancel();
            }

        }, delay);
    }

}
