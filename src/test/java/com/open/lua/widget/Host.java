/*
 * Helpers for Robolectric tests that write Lua scripts and other inputs into a folder, start
 * HostActivity on one of them and read back what happened. run writes the script as main.lua and
 * puts its absolute path in the intent under HostActivity.EXTRA_PATH. Robolectric's setup() then
 * drives onCreate, which builds the LuaView and hands it that path, and run returns the view's
 * field. Work the view posts to the main thread only runs when idle or await drains the paused
 * main looper. log collects what was logged under the "lua" tag.
 */
package com.open.lua.widget;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.open.lua.host.HostActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Starts HostActivity on a script written into a folder, as a host app would. */
final class Host {
    /**
     * Creates any missing parent folders first, so a name such as "apk/res/values/strings.xml"
     * works, and replaces an existing file; the text is written with the platform's default
     * charset.
     */
    static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /** Builds a small apk with Debian's aapt: one string (greeting) and one asset (sum.lua). */
    static File apk(File dir) throws Exception {
        write(dir, "apk/AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.open.lua.plugin\"/>");
        write(dir, "apk/res/values/strings.xml", "<resources><string name=\"greeting\">hello from the apk</string></resources>");
        write(dir, "apk/assets/sum.lua", "local a, b = ...\nreturn a .. '+' .. b");
        File apk = new File(dir, "plugin.apk");
        // Needs aapt on the PATH and the framework-res.apk at that fixed path. -f lets a second
        // call in the same folder overwrite plugin.apk, and inheritIO sends aapt's output to the
        // test's console.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", dir + "/apk/AndroidManifest.xml",
                "-S", dir + "/apk/res", "-A", dir + "/apk/assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // Any nonzero exit from aapt turns into an IOException, so a test that needs the apk fails
        // here rather than later on a missing file.
        if (aapt.waitFor() != 0)
            throw new IOException("aapt failed");
        return apk;
    }

    /**
     * The script always goes to main.lua in dir and replaces any earlier one. setup() takes the
     * activity through create, start and resume, and view is assigned in onCreate, so it is set by
     * the time get() returns.
     */
    static LuaView run(File dir, String script) throws IOException {
        File main = write(dir, "main.lua", script);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra(HostActivity.EXTRA_PATH, main.getAbsolutePath());
        return Robolectric.buildActivity(HostActivity.class, intent).setup().get().view;
    }

    static void idle() {
        // Runs only the tasks already posted to the paused main looper. Tests call this before
        // they read toasts or logs that the view posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    static boolean await(Callable<Boolean> condition) throws Exception {
        // Polls every 5 ms and drains the looper before each check, so work the condition waits on
        // gets a chance to run. On timeout it returns false rather than throwing, and an exception
        // from the condition propagates.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            if (condition.call())
                return true;
        }
        return false;
    }

    /** What LuaView logged under "lua", one line a message. */
    static String log() {
        StringBuilder out = new StringBuilder();
        // Keeps the order of logging and adds '\n' after every message, so one print of "second"
        // reads "second\n".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("lua"))
            out.append(item.msg).append('\n');
        return out.toString();
    }
}
