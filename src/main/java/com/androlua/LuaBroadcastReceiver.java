/*
 * Forwards every broadcast it receives to a listener given at construction, on whatever thread the
 * system delivers it.
 */
package com.androlua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each broadcast it receives to its listener.
 */
public class LuaBroadcastReceiver extends BroadcastReceiver {
    private final OnReceiveListener listener;

    public LuaBroadcastReceiver(OnReceiveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The listener is final and is not checked; it must not be null.
        listener.onReceive(context, intent);
    }

    public interface OnReceiveListener {
        void onReceive(Context context, Intent intent);
    }
}
