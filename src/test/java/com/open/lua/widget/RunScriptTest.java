/*
 * Robolectric tests of how LuaView runs Lua code and reports results and errors. setRunPath runs
 * main.lua once and sets the globals activity, this and luajava's folders, and the scripts it runs
 * can require modules kept beside them. doFile, doString, doAsset and runFunc pass their Java
 * arguments to Lua and give back the first result, or null on failure. Failures go to a toast and
 * to the "lua" log, and print output that comes close together is gathered into one toast. Toast
 * and log checks come after Host.idle, because that output is posted to the main looper.
 */
package com.open.lua.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.luajava.LuaState;
import com.open.lua.host.HostActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RunScriptTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void setRunPathRunsTheScriptOnceWithItsGlobals() throws Exception {
        File dir = folder.getRoot();
        Host.write(dir, "helper.lua", "return {twice = function(x) return 2 * x end}");
        // runs counts how often main.lua runs in one state; a second run would make it 2, which
        // the check at the end rules out.
        LuaView view = Host.run(dir, "runs = (runs or 0) + 1\n"
                + "host, self = activity, this\n"
                + "dirs = luajava.luadir .. '|' .. luajava.luaextdir .. '|' .. luajava.luapath\n"
                + "doubled = require('helper').twice(21)");
        assertEquals(1, view.get("runs"));
        assertSame(view.getContext(), view.get("host"));
        assertTrue(view.getContext() instanceof HostActivity);
        assertSame(view, view.get("self"));
        // luadir is the script's folder, luaextdir matches the view's field, and luapath is the
        // full path of main.lua.
        assertEquals(dir.getPath() + "|" + view.luaExtDir + "|" + new File(dir, "main.lua").getPath(), view.get("dirs"));
        // helper.lua is found by require in the script's folder, and twice(21) gives 42; the
        // expected 42 is boxed as an Integer, so the number must come back as Integer.
        assertEquals(42, view.get("doubled"));

        LuaState L = view.L;
        // Calling setRunPath again with the same path must keep the same LuaState and not rerun
        // the script, so runs stays 1.
        view.setRunPath(new File(dir, "main.lua").getPath());
        assertSame(L, view.L);
        assertEquals(1, view.get("runs"));
    }

    @Test
    public void chunksAndFunctionsGiveBackTheirResultForTheirArgs() throws Exception {
        File dir = folder.getRoot();
        Host.write(dir, "lib/add.lua", "local a, b = ...\nreturn a + b");
        LuaView view = Host.run(dir, "function join(a, b) return a .. '-' .. b end");
        // The relative path lib/add.lua is resolved against the script's folder and the absolute
        // one is used as given. The args reach the chunk as ..., so 2 + 3 gives 5 and 4 + 5 gives
        // 9.
        assertEquals(5, view.doFile("lib/add.lua", new Object[]{2, 3}));
        assertEquals(9, view.doFile(new File(dir, "lib/add.lua").getPath(), new Object[]{4, 5}));
        // The trailing Java arguments become the chunk's varargs: s = "x", n = 7, giving "x|7".
        assertEquals("x|7", view.doString("local s, n = ...\nreturn s .. '|' .. n", "x", 7));
        // The apk is loaded first so that doAsset can read sum.lua from its assets; 1 .. '+' .. 2
        // concatenates to "1+2".
        view.loadResources(Host.apk(dir).getPath());
        assertEquals("1+2", view.doAsset("sum.lua", 1, 2));
        assertEquals("p-q", view.runFunc("join", "p", "q"));
        // Calling a global that is not defined gives null instead of throwing.
        assertEquals(null, view.runFunc("missing"));
    }

    @Test
    public void errorsShowAsToastAndLogWithTheirReason() throws Exception {
        LuaView view = Host.run(folder.getRoot(), "function fail() error('broken') end");
        // "return +" fails to compile, so doString gives null and, once the looper has run, a
        // toast that starts with "Syntax error: ".
        assertEquals(null, view.doString("return +"));
        Host.idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Syntax error: "));
        // fail raises 'broken', and the missing file fails to load; both give null. The log checks
        // below expect the function's name ahead of "Runtime error: ", the raised message, and
        // "cannot open" with the path resolved against the script's folder.
        assertEquals(null, view.runFunc("fail"));
        assertEquals(null, view.doFile("nowhere.lua"));
        Host.idle();
        String log = Host.log();
        assertTrue(log, log.contains("fail Runtime error: "));
        assertTrue(log, log.contains("broken"));
        assertTrue(log, log.contains(": cannot open " + new File(folder.getRoot(), "nowhere.lua").getPath()));
        // The syntax error was reported first, so the log must start with it; log lines keep the
        // order of the failures.
        assertTrue(log, log.startsWith("Syntax error: "));
    }

    @Test
    public void printsCloseTogetherShareOneToast() throws Exception {
        // print joins its arguments with two tabs and writes nil and true by name. The two prints
        // come close together, so they share one toast, split by a newline.
        LuaView view = Host.run(folder.getRoot(), "print(1, 'a', nil, true)\nprint('second')");
        Host.idle();
        assertEquals("1\t\ta\t\tnil\t\ttrue\nsecond", ShadowToast.getTextOfLatestToast());
        assertEquals("1\t\ta\t\tnil\t\ttrue\nsecond\n", Host.log());
        // Moving the last show time 1001 ms into the past makes the next print count as far apart,
        // so its toast holds only "later".
        view.lastShow -= 1001;
        view.doString("print('later')");
        Host.idle();
        assertEquals("later", ShadowToast.getTextOfLatestToast());
    }
}
