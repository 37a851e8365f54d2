/*
 * Sets up app-wide storage when the app starts and hands it to the rest of the code through the
 * static instance: private directories, Lua search paths built on them, one in-memory map and
 * persisted key-value data. onCreate must run before any getter; until then getInstance gives null
 * and every path getter gives null. The in-memory map lives only as long as the process, while
 * shared data is written to the default SharedPreferences file and outlasts it.
 */
package com.androlua;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The app's Application: its directories, the Lua search paths built on them, one in-memory map of data
 * for the whole app, and data kept in SharedPreferences.
 */
public class LuaApplication extends Application {
    /**
     * Set only in onCreate, so code that runs before the Application is created sees null here.
     */
    public static LuaApplication mApp;

    /**
     * One map for the whole process: every context that returns this from getGlobalData sees the
     * same entries.
     */
    private final HashMap<String, Object> globalData = new HashMap<>();
    private String localDir;
    private String odexDir;
    private String libDir;
    private String mdDir;
    private String luaExtDir;
    private String luaLpath;
    private String luaCpath;

    public static LuaApplication getInstance() {
        return mApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = this;
        localDir = getFilesDir().getAbsolutePath();
        odexDir = getDir("odex", Context.MODE_PRIVATE).getAbsolutePath();
        libDir = getDir("lib", Context.MODE_PRIVATE).getAbsolutePath();
        mdDir = getDir("lua", Context.MODE_PRIVATE).getAbsolutePath();
        luaExtDir = new File(Environment.getExternalStorageDirectory(), "LuaView").getAbsolutePath();
        // Lua tries these in order, so a module in the lua directory's root wins over one in its
        // lua subfolder. For example, with mdDir "/d/app_lua", require "m" looks at
        // "/d/app_lua/m.lua", then "/d/app_lua/lua/m.lua", then "/d/app_lua/m/init.lua".
        luaLpath = mdDir + "/?.lua;" + mdDir + "/lua/?.lua;" + mdDir + "/?/init.lua;";
        // Only native modules named lib<name>.so directly in the lib directory are found by
        // require.
        luaCpath = libDir + "/lib?.so";
    }

    public String getLocalDir() {
        return localDir;
    }

    public String getOdexDir() {
        return odexDir;
    }

    public String getLibDir() {
        return libDir;
    }

    public String getMdDir() {
        return mdDir;
    }

    public String getLuaExtDir() {
        return luaExtDir;
    }

    public String getLuaLpath() {
        return luaLpath;
    }

    public String getLuaCpath() {
        return luaCpath;
    }

    public Map getGlobalData() {
        return globalData;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public Object getSharedData(String key) {
        // getAll builds a map of every stored entry on each call, so a key that is missing and one
        // that was removed both give null.
        return preferences().getAll().get(key);
    }

    public Object getSharedData(String key, Object def) {
        Object value = getSharedData(key);
        // A stored value is returned as is, even false or an empty string; only a missing key
        // falls back to def.
        return value != null ? value : def;
    }

    /**
     * Keeps a String, Boolean, Integer, Long, Float, Double (as a float) or set of Strings; null removes
     * the key. Returns false for any other value, or when it was not written.
     */
    @SuppressWarnings("unchecked")
    public boolean setSharedData(String key, Object value) {
        SharedPreferences.Editor editor = preferences().edit();
        if (value == null)
            editor.remove(key);
        else if (value instanceof String)
            editor.putString(key, (String) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value instanceof Float || value instanceof Double)
            editor.putFloat(key, ((Number) value).floatValue());
        else if (value instanceof Set)
            editor.putStringSet(key, (Set<String>) value);
        else
            return false;
        // commit writes to disk before returning, so the result tells whether the write itself
        // succeeded.
        return editor.commit();
    }
}
