/*
 * Checks LuaView's context side. set and call are posted while setField is immediate. Global data
 * is shared across views and shared data persists. Script, Lua and external paths and their
 * folders are checked. It also covers a broadcast reaching Lua, sendError calling onError, the
 * attribute table, and regGc.
 */
package com.open.lua.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.androlua.LuaApplication;
import com.androlua.LuaTimer;
import com.luajava.LuaTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ContextTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void setAndCallReachLuaThroughTheHandlerGetAndSetFieldAtOnce() throws Exception {
        LuaView view = Host.run(folder.getRoot(), "function f(a, b) got = tostring(a) .. ',' .. tostring(b) end");
        // set and call are both posted, so nothing is visible before Host.idle, and they then run
        // in the order made.
        view.set("k", 5);
        view.call("f");
        assertEquals(null, view.get("k"));
        Host.idle();
        assertEquals(5, view.get("k"));
        // A call without args passes no values, so both parameters are nil.
        assertEquals("nil,nil", view.get("got"));
        view.call("f", new Object[]{1, "two"});
        Host.idle();
        assertEquals("1,two", view.get("got"));
        view.setField("g", "now");
        // setField writes into the state at once, without the handler.
        assertEquals("now", view.get("g"));
    }

    @Test
    public void globalDataIsSharedAndSharedDataIsKept() throws Exception {
        LuaView first = Host.run(folder.newFolder(), "activity:getGlobalData():put('from', 'first')");
        LuaView second = Host.run(folder.newFolder(), "from = activity:getGlobalData():get('from')");
        assertEquals("first", second.get("from"));
        // Two views in different folders get the same map from getGlobalData.
        assertSame(first.getGlobalData(), second.getGlobalData());

        second.doString("stored = activity:setSharedData('name', 'lua')");
        assertEquals(true, second.get("stored"));
        assertEquals("lua", first.getSharedData("name"));
        assertEquals("fallback", first.getSharedData("never", "fallback"));
        // A plain Object is none of the supported types, so nothing is written and the result is
        // false.
        assertFalse(first.setSharedData("odd", new Object()));
        File prefs = new File(LuaApplication.getInstance().getDataDir(), "shared_prefs");
        File[] files = prefs.listFiles();
        // All shared data sits in the one default preferences file, which holds the stored string.
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("lua"));
    }

    @Test
    public void foldersAndPathsFollowTheScriptAndExternalStorage() throws Exception {
        File dir = folder.getRoot();
        LuaApplication app = LuaApplication.getInstance();
        LuaView view = Host.run(dir, "");
        // The Lua directory is the folder the script ran from, and getLuaDir("sub") creates the
        // subfolder when it is asked for.
        assertEquals(dir.getPath(), view.getLuaDir());
        assertEquals(new File(dir, "sub").getPath(), view.getLuaDir("sub"));
        assertTrue(new File(dir, "sub").isDirectory());
        assertEquals(new File(dir, "a.lua").getPath(), view.getLuaPath("a.lua"));
        assertEquals(new File(dir, "d/b.lua").getPath(), view.getLuaPath("d", "b.lua"));
        // The script folder's patterns come before the app's own, so a module next to the script
        // wins.
        assertEquals(dir + "/?.lua;" + dir + "/lua/?.lua;" + dir + "/?/init.lua;" + app.getLuaLpath(), view.getLuaLpath());
        assertEquals(app.getLibDir() + "/lib?.so", view.getLuaCpath());
        assertEquals(app.getLuaExtDir(), view.getLuaExtDir());

        // With external storage unmounted, setLuaExtDir still gives a directory that exists.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        view.doString("activity:setLuaExtDir('ext')");
        assertTrue(new File(view.getLuaExtDir()).isDirectory());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once storage is mounted, the relative name is placed under the external storage root,
        // and the folders for the extra names are created.
        view.doString("activity:setLuaExtDir('ext')");
        File ext = new File(Environment.getExternalStorageDirectory(), "ext");
        assertEquals(ext.getPath(), view.getLuaExtDir());
        assertTrue(ext.isDirectory());
        assertEquals(new File(ext, "x").getPath(), view.getLuaExtDir("x"));
        assertTrue(new File(ext, "x").isDirectory());
        assertEquals(new File(ext, "f").getPath(), view.getLuaExtPath("f"));
        assertEquals(new File(ext, "x/f").getPath(), view.getLuaExtPath("x", "f"));
    }

    @Test
    public void aRegisteredReceiverBringsTheBroadcastToLua() throws Exception {
        // The view is the receiver's listener, so onReceive in Lua gets the intent and reads its
        // extra.
        LuaView view = Host.run(folder.getRoot(), "function onReceive(context, intent) got = intent:getIntExtra('n', 0) end\n"
                + "receiver = luajava.newInstance('com.androlua.LuaBroadcastReceiver', this)\n"
                + "activity:registerReceiver(receiver, luajava.newInstance('android.content.IntentFilter', 'com.open.lua.PING'), 4)");
        view.getContext().sendBroadcast(new Intent("com.open.lua.PING").putExtra("n", 3));
        Host.idle();
        assertEquals(3, view.get("got"));
    }

    @Test
    public void sendErrorCallsOnError() throws Exception {
        LuaView view = Host.run(folder.getRoot(), "function onError(text, e) err = text .. ': ' .. e:getMessage() end");
        // The title and the exception are passed to onError as they are.
        view.sendError("loading", new IllegalStateException("no data"));
        assertEquals("loading: no data", view.get("err"));
    }

    @Test
    public void theAttributeTableAndCollectedObjectsAreKept() throws Exception {
        // getAttribute gives a table even before any was set, and setAttribute replaces it. regGc
        // keeps the timer without it ever being started.
        LuaView view = Host.run(folder.getRoot(), "made = this:getAttribute()\n"
                + "this:setAttribute({size = 3})\n"
                + "size = this:getAttribute().size\n"
                + "this:regGc(this:newTimer(function() end))");
        assertNotNull(view.get("made"));
        assertTrue(view.getAttribute() instanceof LuaTable);
        assertEquals(3, view.get("size"));
        // Only the object passed to regGc is kept; newTimer alone adds nothing.
        assertEquals(1, view.gclist.size());
        assertTrue(view.gclist.get(0) instanceof LuaTimer);
    }
}
