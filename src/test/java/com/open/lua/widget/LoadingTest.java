/*
 * Robolectric tests of how LuaView loads code and resources: dex files through loadDex, native
 * libraries through loadLib, and an apk's resources through loadResources. Each test writes its
 * inputs into a temporary folder and starts the view with Host.run. The script stores its results
 * in globals, which the test reads back with view.get. Failures inside the script are caught with
 * pcall, so the error text can be checked instead of the run stopping.
 */
package com.open.lua.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.androlua.LuaApplication;
import com.androlua.LuaResources;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadDexKeepsOneLoaderAPathThatDelegatesToItsParent() throws Exception {
        File dir = folder.getRoot();
        // An empty zip is enough for plugin.jar, because the test only checks caching and parent
        // delegation, not classes from the jar.
        new ZipOutputStream(new FileOutputStream(new File(dir, "plugin.jar"))).close();
        // The same jar is loaded once by a path relative to the script's folder and once by its
        // absolute path. pcall returns false plus the error message, which lands in ok and
        // missing.
        LuaView view = Host.run(dir, "loader = this:loadDex('plugin.jar')\n"
                + "again = this:loadDex('" + dir + "/plugin.jar')\n"
                + "ok, missing = pcall(function() return this:loadDex('missing.dex') end)");
        ClassLoader loader = (ClassLoader) view.get("loader");
        assertSame(loader, view.get("again"));
        // Two calls for one file must leave one loader in the list, so both spellings of the path
        // map to the same entry.
        assertEquals(1, view.getClassLoaders().size());
        assertSame(loader, view.getClassLoaders().get(0));
        // Loading LuaView by name through the new loader must give the very class the tests use,
        // so the loader asks its parent first.
        assertSame(LuaView.class, loader.loadClass(LuaView.class.getName()));
        assertEquals(false, view.get("ok"));
        assertTrue((String) view.get("missing"), ((String) view.get("missing")).contains("can not find dex"));
    }

    @Test
    public void nativeLibrariesAreRecordedCopiedAndRequired() throws Exception {
        File dir = folder.getRoot();
        // libfoo.so is placed in the app's lib folder before the view starts. The test expects it
        // to be listed under "foo", with the lib prefix and .so suffix dropped from the key.
        File libDir = new File(LuaApplication.getInstance().getLibDir());
        Host.write(libDir, "libfoo.so", "native");
        // libbar.so sits beside main.lua, not in the lib folder; the loadLib call must copy it
        // there, as checked below.
        Host.write(dir, "libbar.so", "native bar");
        // The script replaces the global require, so the test sees which name loadLib passes
        // ('bar.core', not just 'bar') and gets 'loaded' back without loading native code.
        LuaView view = Host.run(dir, "function require(name) required = name; return 'loaded' end\n"
                + "result = this:loadLib('bar.core')\n"
                + "ok, missing = pcall(function() return this:loadLib('nothing') end)");
        assertEquals(new File(libDir, "libfoo.so").getPath(), view.getLibrarys().get("foo"));
        assertEquals("loaded", view.get("result"));
        assertEquals("bar.core", view.get("required"));
        assertTrue(new File(libDir, "libbar.so").isFile());
        assertTrue((String) view.get("missing"), ((String) view.get("missing")).contains("can not find lib nothing"));
    }

    @Test
    public void resourcesComeFromALoadedApkOrTheLuaResources() throws Exception {
        File dir = folder.getRoot();
        // An empty script is enough, because this test only looks at the view's state after
        // start-up.
        LuaView view = Host.run(dir, "");
        // Before any apk is loaded, getResources, getSuperResources and getLuaResources all give
        // the same object.
        assertSame(view.getSuperResources(), view.getResources());
        LuaResources lua = view.getLuaResources();
        assertSame(lua, view.getResources());
        // Framework ids still resolve through the LuaResources; android.R.string.ok reads "OK" in
        // the default English resources.
        assertEquals("OK", lua.getString(android.R.string.ok));

        // The apk path reaches the chunk as its vararg (...), so loadResources runs from Lua.
        // Host.apk needs aapt.
        view.doString("this:loadResources(...)", Host.apk(dir).getPath());
        Resources apk = view.getResources();
        assertNotSame(lua, apk);
        // aapt assigns the apk's ids, so the test looks the string up by name; the package must
        // match the one in the manifest Host.apk writes.
        int id = apk.getIdentifier("greeting", "string", "com.open.lua.plugin");
        assertEquals("hello from the apk", apk.getString(id));
        // After loadResources the view's assets come from the apk as well, which is what doAsset
        // relies on in RunScriptTest.
        assertSame(apk.getAssets(), view.getAssets());
    }
}
