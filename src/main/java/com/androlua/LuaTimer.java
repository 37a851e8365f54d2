/*
 * Calls a Lua function with fixed values, first after a delay and then at a fixed period, using a
 * daemon java.util.Timer. A daemon timer does not keep the JVM alive. The Lua state is made on the
 * first run, on the timer's single thread, and reused for every later run. stop or gc cancels the
 * timer.
 */
package com.androlua;

import com.luajava.LuaException;
import com.luajava.LuaObject;
import com.luajava.LuaState;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a Lua function with its values after a delay and then at a fixed period, on a timer thread with a
 * state of its own.
 */
public class LuaTimer implements LuaGcable {
    private final LuaChunk chunk;
    private final Object[] values;
    private final Timer timer = new Timer(true);
    private LuaState L;

    public LuaTimer(LuaContext context, LuaObject function, Object[] values) throws LuaException {
        this.chunk = new LuaChunk(context, function);
        this.values = values;
    }

    public void start(long delay, long period) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer runs its tasks one at a time on one thread, so L is only ever touched
                // there.
                if (L == null)
                    L = chunk.newState();
                chunk.run(L, null, values);
            }
        }, delay, period);
    }

    public void stop() {
        // A cancelled Timer cannot schedule again, so a second start after stop throws.
        timer.cancel();
    }

    @Override
    public void gc() {
        stop();
    }
}
