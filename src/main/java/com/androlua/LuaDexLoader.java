/*
 * Loads code and resources that a Lua script brings in at run time. loadDex makes one
 * DexClassLoader for each resolved path and records it in the list that getClassLoaders returns.
 * loadLibs indexes native libraries by short name. loadResources builds Resources on an apk's
 * assets, and getAssets and getResources return them. The paths come from LuaApplication, so that
 * instance must already be created.
 */
package com.androlua;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.luajava.LuaException;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads what a Lua script brings along: dex, jar or apk code (one class loader a path), the native
 * libraries in the app's lib directory, and the resources of an apk.
 */
public class LuaDexLoader {
    private final LuaContext context;
    private final ArrayList<ClassLoader> classLoaders = new ArrayList<>();
    /**
     * Keyed by the resolved path, so the same file named relatively and absolutely maps to one
     * loader.
     */
    private final HashMap<String, DexClassLoader> dexCache = new HashMap<>();
    private final HashMap<String, String> libs = new HashMap<>();
    private AssetManager assets;
    private Resources resources;

    public LuaDexLoader(LuaContext context) {
        this.context = context;
    }

    public ArrayList<ClassLoader> getClassLoaders() {
        return classLoaders;
    }

    public HashMap<String, String> getLibrarys() {
        return libs;
    }

    /** Records each lib<name>.so of the app's lib directory as name → path. */
    public void loadLibs() {
        File[] files = new File(LuaApplication.getInstance().getLibDir()).listFiles();
        // listFiles gives null when the directory cannot be read, and then nothing is recorded.
        if (files == null)
            return;
        for (File file : files) {
            String name = file.getName();
            if (name.startsWith("lib") && name.endsWith(".so"))
                libs.put(name.substring(3, name.length() - 3), file.getAbsolutePath());
        }
    }

    /** A path not starting with '/' is taken from the script's directory. */
    public DexClassLoader loadDex(String path) throws LuaException {
        if (path.charAt(0) != '/')
            path = context.getLuaPath(path);
        DexClassLoader loader = dexCache.get(path);
        if (loader == null) {
            if (!new File(path).exists())
                throw new LuaException("can not find dex " + path);
            LuaApplication app = LuaApplication.getInstance();
            // Optimized output goes to the app's odex directory. The app's lib directory is where
            // native code is searched. Loading falls back to this class's own loader.
            loader = new DexClassLoader(path, app.getOdexDir(), app.getLibDir(), getClass().getClassLoader());
            dexCache.put(path, loader);
            // Added only on the first load of a path, so the list never holds duplicates.
            classLoaders.add(loader);
        }
        return loader;
    }

    public void loadResources(String path) {
        try {
            AssetManager assets = AssetManager.class.newInstance();
            AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, path);
            Resources superRes = LuaApplication.getInstance().getResources();
            // Uses the app's display metrics and configuration, so the new resources match the
            // current screen.
            this.resources = new Resources(assets, superRes.getDisplayMetrics(), superRes.getConfiguration());
            this.assets = assets;
        } catch (Exception e) {
            // On any failure the old assets and resources stay in place and only the message is
            // sent.
            context.sendMsg(e.toString());
        }
    }

    public AssetManager getAssets() {
        return assets;
    }

    public Resources getResources() {
        return resources;
    }
}
