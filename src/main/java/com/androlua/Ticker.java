/*
 * Repeats a listener call every period ms on the thread that called start, using a Handler on that
 * thread's Looper. Set the listener and period before start, because each tick reads them as they
 * are then. stop removes the pending tick.
 */
package com.androlua;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls its listener every period ms on the thread that started it, until stopped.
 */
public class Ticker {
    private OnTickListener listener;
    private long period;
    private Handler handler;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            listener.onTick();
            // Schedules the next tick only after the listener returns, so the period is measured
            // from the end of each call.
            handler.postDelayed(this, period);
        }
    };

    public void setOnTickListener(OnTickListener listener) {
        this.listener = listener;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public void start() {
        // Looper.myLooper is null on a thread without a Looper, so start must be called on one
        // that has one.
        handler = new Handler(Looper.myLooper());
        handler.postDelayed(tick, period);
    }

    public void stop() {
        if (handler != null)
            handler.removeCallbacks(tick);
    }

    public interface OnTickListener {
        void onTick();
    }
}
