/*
 * Checks the background helpers end to end through Lua scripts run by Host. It covers AsyncTask
 * progress and results, a looping thread talking to the main state in both directions, repeated
 * timer runs, ticker errors going to onError, and background errors being reported. Host.await
 * polls until its condition holds, and Host.idle runs pending main-looper work.
 */
package com.open.lua.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.androlua.LuaAsyncTask;
import com.androlua.LuaThread;
import com.androlua.LuaTimer;
import com.androlua.Ticker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aTaskRunsApartAndReportsProgressAndResultOnTheMainThread() throws Exception {
        // The task gets {2, 3} and calls update twice. progress == nil holds in the task's own
        // state, because only the function's bytecode crosses over. The delayed task later passes
        // {'a','b'} straight to its callback.
        LuaView view = Host.run(folder.getRoot(), "function progress(p) steps = (steps or '') .. p end\n"
                + "function done(sum, thread, alone) result = sum; ranOn = thread; isolated = alone end\n"
                + "task = this:task(function(a, b)\n"
                + "  update('x'); update('y')\n"
                + "  return a + b, luajava.bindClass('java.lang.Thread'):currentThread(), progress == nil\n"
                + "end, {2, 3}, progress, done)\n"
                + "later = this:task(50, {'a', 'b'}, function(x, y) delayed = x .. y end)\n"
                + "fresh = this:newTask(function() end)");
        ((LuaAsyncTask) view.get("task")).get(5, TimeUnit.SECONDS);
        ((LuaAsyncTask) view.get("later")).get(5, TimeUnit.SECONDS);
        // get only waits for doInBackground. Progress and the result are posted to the main
        // looper, so they reach Lua only after this.
        Host.idle();
        assertEquals("xy", view.get("steps"));
        assertEquals(5, view.get("result"));
        // The thread returned by the task is its worker thread, not the test thread that runs the
        // main state.
        assertNotSame(Thread.currentThread(), view.get("ranOn"));
        assertEquals(true, view.get("isolated"));
        assertEquals("ab", view.get("delayed"));
        // newTask only makes the task and does not execute it.
        assertEquals(AsyncTask.Status.PENDING, ((LuaAsyncTask) view.get("fresh")).getStatus());
    }

    @Test
    public void aThreadTalksWithTheMainStateBothWays() throws Exception {
        // a is 7 from the args table. set and call queue up behind the thread's function, so base
        // is 'B' by the time ping(9) runs, giving pong "9,B" on the main state.
        LuaView view = Host.run(folder.getRoot(), "function pong(x, b) ponged = x .. ',' .. b end\n"
                + "t = this:thread(function(a)\n"
                + "  activity:set('fromThread', a)\n"
                + "  function ping(x) activity:call('pong', {x, base}) end\n"
                + "end, {7})\n"
                + "set(t, 'base', 'B')\n"
                + "call(t, 'ping', 9)\n"
                + "fresh = this:newThread(function() end)");
        assertTrue(Host.await(() -> view.get("ponged") != null));
        assertEquals(7, view.get("fromThread"));
        assertEquals("9,B", view.get("ponged"));
        // newThread makes the thread without starting it.
        assertEquals(Thread.State.NEW, ((LuaThread) view.get("fresh")).getState());
        ((LuaThread) view.get("t")).quit();
    }

    @Test
    public void aTimerRunsAgainAndAgainWithItsValues() throws Exception {
        // Delay 10 ms and period 20 ms, with the value 4 on every run. Each run posts back to the
        // main state with the timer's thread.
        LuaView view = Host.run(folder.getRoot(), "function tick(n, thread) ticks = (ticks or 0) + 1; last = n; ranOn = thread end\n"
                + "timer = this:timer(function(n)\n"
                + "  activity:call('tick', {n, luajava.bindClass('java.lang.Thread'):currentThread()})\n"
                + "end, 10, 20, {4})");
        // Waits for at least three runs, which proves the timer repeats rather than firing once.
        assertTrue(Host.await(() -> view.get("ticks") != null && (Integer) view.get("ticks") >= 3));
        ((LuaTimer) view.get("timer")).stop();
        assertEquals(4, view.get("last"));
        assertNotSame(Thread.currentThread(), view.get("ranOn"));
    }

    @Test
    public void aTickerTicksOnTheMainThreadAndReportsErrorsToOnError() throws Exception {
        LuaView view = Host.run(folder.getRoot(), "function onError(title, e) err = title .. ' ' .. e:getMessage() end\n"
                + "ticker = this:ticker(function()\n"
                + "  ticks = (ticks or 0) + 1\n"
                + "  if ticks == 2 then error('boom') end\n"
                + "end, 100)");
        // With a 100 ms period, 350 ms of main-looper time gives ticks at 100, 200 and 300, so
        // there are three ticks even though the second one raises an error.
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        assertEquals(3, view.get("ticks"));
        String err = (String) view.get("err");
        // The error reaches onError with the title "onTick" and a message that contains the Lua
        // error text.
        assertTrue(err, err.startsWith("onTick ") && err.contains("boom"));
        ((Ticker) view.get("ticker")).stop();
    }

    @Test
    public void anErrorInBackgroundWorkIsReported() throws Exception {
        // Both functions raise errors: one in a task, one in an unstarted-then-started thread.
        LuaView view = Host.run(folder.getRoot(), "task = this:task(function() error('task failed') end)\n"
                + "this:thread(function() error('thread failed') end)");
        ((LuaAsyncTask) view.get("task")).get(5, TimeUnit.SECONDS);
        // The thread's error arrives at an unknown time, so the check polls. The task's error is
        // already reported once get returns, because run reports it inside doInBackground.
        assertTrue(Host.await(() -> Host.log().contains("thread failed")));
        assertTrue(Host.log(), Host.log().contains("task failed"));
    }
}
