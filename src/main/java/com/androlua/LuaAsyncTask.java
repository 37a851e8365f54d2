/*
 * Runs a Lua function off the main thread through AsyncTask and delivers its results back on the
 * main thread. LuaChunk moves the function into a fresh Lua state, and doInBackground gives that
 * state a global update whose values go through publishProgress to the update function. The
 * results of run then reach the callback in onPostExecute. An error in the function is reported by
 * LuaChunk and yields null, so the callback is skipped. gc cancels the task.
 */
package com.androlua;

import android.os.AsyncTask;

import com.luajava.JavaFunction;
import com.luajava.LuaException;
import com.luajava.LuaObject;
import com.luajava.LuaState;

/**
 * Runs a Lua function with execute's args off the main thread, in a state of its own. A global update(...)
 * there publishes progress to the update function; the results go to the callback, on the main thread.
 * Made with a delay instead, it waits that many ms and hands execute's args to the callback.
 */
public class LuaAsyncTask extends AsyncTask<Object, Object, Object[]> implements LuaGcable {
    private final LuaContext context;
    private final LuaChunk chunk;
    private final long delay;
    private final LuaObject update;
    private final LuaObject callback;

    public LuaAsyncTask(LuaContext context, LuaObject function, LuaObject update, LuaObject callback)
            throws LuaException {
        this.context = context;
        this.chunk = new LuaChunk(context, function);
        this.delay = 0;
        this.update = update;
        this.callback = callback;
    }

    public LuaAsyncTask(LuaContext context, long delay, LuaObject callback) {
        this.context = context;
        this.chunk = null;
        this.delay = delay;
        this.update = null;
        this.callback = callback;
    }

    @Override
    protected Object[] doInBackground(Object... args) {
        // The delay form has no chunk. An interrupt during the sleep, as from gc's cancel(true),
        // gives null, so the callback is not called.
        if (chunk == null) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return null;
            }
            return args;
        }
        final LuaState L = chunk.newState();
        new JavaFunction(L) {
            @Override
            public int execute() {
                // The values passed to update start at stack slot 2, so a call update('x', 'y')
                // publishes the array {"x", "y"}.
                Object[] values = new Object[L.getTop() - 1];
                for (int i = 0; i < values.length; i++)
                    values[i] = L.toJavaObject(i + 2);
                publishProgress(values);
                return 0;
            }
        }.register("update");
        // run gives null on any Lua error; onPostExecute checks for that.
        return chunk.run(L, null, args);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        if (update != null)
            callOnMain(update, values);
    }

    @Override
    protected void onPostExecute(Object[] results) {
        if (callback != null && results != null)
            callOnMain(callback, results);
    }

    private void callOnMain(LuaObject function, Object[] args) {
        try {
            function.call(args);
        } catch (LuaException e) {
            // A failing update or callback is reported as a message and does not end the task.
            context.sendMsg(e.getMessage());
        }
    }

    @Override
    public void gc() {
        cancel(true);
    }
}
