/*
 * Runs a Lua function on its own thread and Lua state, through LuaChunk. With loop, run prepares a
 * Looper and Handler before calling the function, then keeps looping. set and call post work to
 * that Handler, so the work runs on this thread, in the order posted, once the function has
 * returned. The latch makes post wait until run has set L and the handler. quit or gc ends the
 * loop.
 */
package com.androlua;

import android.os.Handler;
import android.os.Looper;

import com.luajava.LuaException;
import com.luajava.LuaObject;
import com.luajava.LuaState;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a Lua function with its args in a thread and state of its own. With loop, the thread then keeps a
 * Looper, so that set and call reach its state, in the order they were made.
 */
public class LuaThread extends Thread implements LuaGcable {
    private final LuaChunk chunk;
    private final boolean loop;
    private final Object[] args;
    private final CountDownLatch ready = new CountDownLatch(1);
    private LuaState L;
    private Handler handler;

    public LuaThread(LuaContext context, LuaObject function, boolean loop, Object[] args) throws LuaException {
        this.chunk = new LuaChunk(context, function);
        this.loop = loop;
        this.args = args;
    }

    @Override
    public void run() {
        // The state is made on this thread, and every later use of L comes from runnables on this
        // same thread.
        L = chunk.newState();
        if (loop) {
            Looper.prepare();
            handler = new Handler(Looper.myLooper());
        }
        // Released before the function runs, so a post made meanwhile queues and runs only after
        // the function returns, when Looper.loop starts.
        ready.countDown();
        chunk.run(L, null, args);
        if (loop)
            Looper.loop();
    }

    private void post(Runnable runnable) {
        try {
            // Blocks the caller until run has started. On a thread never started, it waits
            // forever.
            ready.await();
        } catch (InterruptedException e) {
            return;
        }
        // Only a looping thread has a handler, so on one made without loop, set and call reach
        // nothing.
        if (handler != null)
            handler.post(runnable);
    }

    public void set(final String key, final Object value) {
        post(() -> {
            try {
                L.pushObjectValue(value);
                L.setGlobal(key);
            } catch (LuaException e) {
                chunk.context.sendMsg(e.getMessage());
            }
        });
    }

    public void call(String name) {
        call(name, null);
    }

    public void call(final String name, final Object[] args) {
        post(() -> chunk.run(L, name, args));
    }

    public void quit() {
        // Looper.quit drops any messages still queued, so pending set or call work is discarded.
        if (handler != null)
            handler.getLooper().quit();
    }

    @Override
    public void gc() {
        quit();
    }
}
