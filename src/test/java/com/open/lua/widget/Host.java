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

/** Starts HostActivity on a script written into a folder, as a host app would. */
final class Host {
    static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    static LuaView run(File dir, String script) throws IOException {
        File main = write(dir, "main.lua", script);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra(HostActivity.EXTRA_PATH, main.getAbsolutePath());
        return Robolectric.buildActivity(HostActivity.class, intent).setup().get().view;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What LuaView logged under "lua", one line a message. */
    static String log() {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("lua"))
            out.append(item.msg).append('\n');
        return out.toString();
    }
}
