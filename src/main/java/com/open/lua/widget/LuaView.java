/*
 * An Android View whose behaviour is driven by a Lua script. setRunPath fills the path fields,
 * creates MainHandler and a LuaState, and exports this view and its context to Lua. It then loads
 * dex libraries and runs the script file, which defines global functions named after View
 * callbacks. Most overrides call the framework method and a same-named Lua global through runFunc;
 * query overrides let a non-null Lua result replace the framework's answer. Script errors become
 * text posted to MainHandler and shown as merged toasts. set and call also post through that
 * handler, so their work runs on the handler's thread rather than the caller's.
 */
package com.open.lua.widget;

import android.animation.StateListAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewPropertyAnimator;
import android.view.ViewStructure;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.view.autofill.AutofillValue;
import android.widget.Toast;

import com.androlua.LuaApplication;
import com.androlua.LuaAsyncTask;
import com.androlua.LuaBroadcastReceiver;
import com.androlua.LuaContext;
import com.androlua.LuaDexLoader;
import com.androlua.LuaGcable;
import com.androlua.LuaResources;
import com.androlua.LuaThread;
import com.androlua.LuaTimer;
import com.androlua.Ticker;
import com.luajava.JavaFunction;
import com.luajava.LuaException;
import com.luajava.LuaObject;
import com.luajava.LuaState;
import com.luajava.LuaStateFactory;
import com.luajava.LuaTable;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LuaView extends View implements LuaContext, LuaBroadcastReceiver.OnReceiveListener {
    /**
     * Context given to the constructor. It is used for toasts and as the fallback AssetManager,
     * and initLua casts it to LuaContext to publish it as the Lua global "activity", so it must
     * implement that interface.
     */
    public Context mContext;
    /**
     * Lua-side attribute table; setRunPath replaces it with a fresh LuaTable bound to L once the
     * state exists.
     */
    public LuaTable attr;

    /**
     * Null until setRunPath builds it; runFunc checks for null so framework callbacks before then
     * do nothing on the Lua side.
     */
    public LuaState L;

    /**
     * Created in setRunPath with the no-argument Handler constructor, so it is bound to the Looper
     * of the thread that called setRunPath; sendMsg and push post to it.
     */
    public MainHandler handler;

    /**
     * Starts as the application's local directory and is replaced by the script's parent directory
     * on the first setRunPath; relative paths in doFile and getLuaDir resolve against it.
     */
    public String luaDir;
    public String localDir;
    public String luaExtDir;
    public String luaMdDir;
    /**
     * Lua module search path handed to package.path in initLua; setRunPath prepends the script
     * directory's patterns to the application's value.
     */
    public String luaLpath;
    public String luaCpath;

    public String odexDir;
    public String libDir;
    public String RUNPATH;
    public LuaDexLoader mLuaDexLoader;
    public LuaResources mResources;
    /**
     * Absolute path of the script run by setRunPath, exported to Lua as luajava.luapath.
     */
    public String luaPath;

    /**
     * Time in milliseconds of the last showToast call; messages that arrive within 1000 ms of it
     * are merged into the current toast.
     */
    public long lastShow;
    public Toast toast;
    /**
     * Accumulated text of the current toast, reset when a new toast is created.
     */
    public StringBuilder toastbuilder;

    /**
     * Objects registered through regGc are appended here.
     */
    public ArrayList<LuaGcable> gclist = new ArrayList<LuaGcable>();

    /**
     * output and toastbuilder are created before init, and init calls runFunc while L is still
     * null, so no Lua code runs from the constructor.
     */
    public LuaView(Context context) {
        super(context);
        output = new StringBuilder();
        toastbuilder = new StringBuilder();
        mContext = context;
        init();
    }

    /**
     * Calls the Lua global init if a state exists; from the constructor this returns null because
     * L has not been created yet.
     */
    public void init() {
        runFunc("init");
    }

    public void setAttribute(LuaTable attr) {
        this.attr = attr;
    }

    public LuaTable getAttribute() {
        return attr;
    }

    /**
     * Delegates to mLuaDexLoader, which setRunPath creates after initLua.
     */
    @Override
    public ArrayList<ClassLoader> getClassLoaders() {
        return mLuaDexLoader.getClassLoaders();
    }

    /**
     * Loads a dex or jar through the shared LuaDexLoader so its classes join the loaders returned
     * by getClassLoaders.
     */
    public DexClassLoader loadDex(String sourcePath) throws LuaException {
        return mLuaDexLoader.loadDex(sourcePath);
    }
    public HashMap<String, String> getLibrarys() {
        return mLuaDexLoader.getLibrarys();
    }

    public void loadResources(String path) {
        mLuaDexLoader.loadResources(path);
    }

    /**
     * Builds a new LuaResources on every call from the current AssetManager plus the display
     * metrics and configuration of either the dex loader's resources or the framework resources.
     * It keeps the framework or dex set as the "super" resources, and stores the result in
     * mResources so getResources can fall back to it.
     */
    public LuaResources getLuaResources() {
        Resources res = super.getResources();
        if (mLuaDexLoader != null && mLuaDexLoader.getResources() != null) {
            res = mLuaDexLoader.getResources();
        }
        mResources = new LuaResources(
                getAssets(),  res.getDisplayMetrics(), res.getConfiguration());
        mResources.setSuperResources(res);
        return mResources;
    }

    public Resources getSuperResources() {
        return super.getResources();
    }

    /**
     * Lookup order is the dex loader's resources if it has any, then the last object built by
     * getLuaResources, then the framework's. mLuaDexLoader is null during View construction, so
     * early calls get the framework set.
     */
    @Override
    public Resources getResources() {
        if (mLuaDexLoader != null && mLuaDexLoader.getResources() != null) {
            return mLuaDexLoader.getResources();
        }
        if (mResources != null)
            return mResources;
        return super.getResources();
    }

    /**
     * Broadcasts are forwarded to a Lua global onReceive with the same context and intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        runFunc("onReceive", context, intent);
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1 and returns the bytes; it does
     * not close input, so the caller owns it, as readAsset shows.
     */
    public static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        byte[] ret = output.toByteArray();
        output.close();
        return ret;
    }

    @Override
    public void regGc(LuaGcable obj) {
        gclist.add(obj);
    }

    @Override
    public String getLuaPath() {
        return luaPath;
    }

    /**
     * Resolves path against luaDir without creating anything; an absolute path argument still ends
     * up under luaDir because File joins the two.
     */
    @Override
    public String getLuaPath(String path) {
        return new File(getLuaDir(), path).getAbsolutePath();
    }

    /**
     * getLuaDir(dir) creates the directory first; if it returns null, File with a null parent
     * treats path on its own.
     */
    @Override
    public String getLuaPath(String dir, String path) {
        return new File(getLuaDir(dir), path).getAbsolutePath();
    }

    @Override
    public String getLuaExtPath(String dir) {
        return new File(getLuaExtDir(), dir).getAbsolutePath();
    }

    @Override
    public String getLuaExtPath(String dir, String path) {
        return new File(getLuaExtDir(dir), path).getAbsolutePath();
    }

    /**
     * Joins luaDir and dir with "/", creates missing directories, and returns null only when the
     * directory neither exists nor can be made. For example luaDir "/data/p" and dir "img" give
     * "/data/p/img".
     */
    @Override
    public String getLuaDir(String dir) {
        String path = luaDir + "/" + dir;
        File file = new File(path);
        if (file.exists() || file.mkdirs()) {
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Same as getLuaDir(String) but under luaExtDir.
     */
    @Override
    public String getLuaExtDir(String dir) {
        String path = luaExtDir + "/" + dir;
        File file = new File(path);
        if (file.exists() || file.mkdirs()) {
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * When external storage is not mounted, each entry under /storage whose listing has more than
     * five names is tried, and the last such entry wins. Example: if /storage holds "a" with 8
     * names and "b" with 2, luaExtDir becomes "/storage/a/<dir>". If no entry qualifies and
     * luaExtDir is still null, the app-private directory from getDir is used. When storage is
     * mounted the public external directory is the parent. The chosen directory is created if
     * missing.
     */
    @Override
    public void setLuaExtDir(String dir) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File[] roots = new File("/storage").listFiles();
            // listFiles returns null when /storage cannot be read, so an empty array replaces it
            // to keep the loop valid.
            for (File f : roots == null ? new File[0] : roots) {
                String[] list = f.list();
                if (list != null && list.length > 5)
                    luaExtDir = new File(f, dir).getAbsolutePath();
            }

            if (luaExtDir == null) {
                luaExtDir = mContext.getDir(dir, Context.MODE_PRIVATE).getAbsolutePath();
            }
        } else {
            String pathString = Environment.getExternalStorageDirectory().getAbsolutePath();
            luaExtDir = new File(pathString, dir).getAbsolutePath();
        }

        File file = new File(luaExtDir);
        if (!file.exists())
            file.mkdirs();
    }

    @Override
    public String getLuaDir() {
        return luaDir;
    }

    @Override
    public String getLuaExtDir() {
        return luaExtDir;
    }

    @Override
    public String getLuaLpath() {
        return luaLpath;
    }

    @Override
    public String getLuaCpath() {
        return luaCpath;
    }

    @Override
    public LuaState getLuaState() {
        return L;
    }

    /**
     * The new* factories only construct the task, thread or timer; the caller must start it. The
     * task(...), thread(...) and timer(...) methods further down start it themselves.
     */
    public LuaAsyncTask newTask(LuaObject function) throws LuaException {
        return newTask(function, null, null);
    }

    public LuaAsyncTask newTask(LuaObject function, LuaObject callback) throws LuaException {
        return newTask(function, null, callback);
    }

    public LuaAsyncTask newTask(LuaObject function, LuaObject update, LuaObject callback) throws LuaException {
        return new LuaAsyncTask(this, function, update, callback);
    }

    public LuaThread newThread(LuaObject callback) throws LuaException {
        return newThread(callback, null);
    }

    /**
     * The true argument is passed unchanged to the LuaThread constructor.
     */
    public LuaThread newThread(LuaObject callback, Object[] args) throws LuaException {
        return new LuaThread(this, callback, true, args);
    }

    public LuaTimer newTimer(LuaObject callback) throws LuaException {
        return newTimer(callback, null);
    }

    public LuaTimer newTimer(LuaObject callback, Object[] values) throws LuaException {
        return new LuaTimer(this, callback, values);
    }

    public LuaAsyncTask task(long delay, LuaObject callback) throws LuaException {
        return task(delay, null, callback);
    }

    /**
     * delay is passed to LuaAsyncTask together with the callback. The task is started before it is
     * returned.
     */
    public LuaAsyncTask task(long delay, Object[] args, LuaObject callback) throws LuaException {
        final LuaAsyncTask task = new LuaAsyncTask(this, delay, callback);
        task.execute(args);
        return task;
    }

    /**
     * The task overloads funnel into the four-argument form, passing null for any of args, update
     * or callback the caller leaves out.
     */
    public LuaAsyncTask task(LuaObject function) throws LuaException {
        return task(function, null, null, null);
    }

    public LuaAsyncTask task(LuaObject function, Object[] args) throws LuaException {
        return task(function, args, null, null);
    }

    public LuaAsyncTask task(LuaObject function, Object[] args, LuaObject callback) throws LuaException {
        return task(function, args, null, callback);
    }

    public LuaAsyncTask task(LuaObject function, LuaObject update, LuaObject callback) throws LuaException {
        return task(function, null, update, callback);
    }

    /**
     * execute is called before the task is returned, so the function may already be running when
     * the caller gets the reference.
     */
    public LuaAsyncTask task(LuaObject function, Object[] args, LuaObject update, LuaObject callback) throws LuaException {
        final LuaAsyncTask task = new LuaAsyncTask(this, function, update, callback);
        task.execute(args);
        return task;
    }

    /**
     * Same as newThread but started before return.
     */
    public LuaThread thread(LuaObject callback) throws LuaException {
        final LuaThread thread = newThread(callback, null);
        thread.start();
        return thread;
    }

    public LuaThread thread(LuaObject callback, Object[] args) throws LuaException {
        final LuaThread thread = new LuaThread(this, callback, true, args);
        thread.start();
        return thread;
    }


    /**
     * Timers without a delay start at 0 ms and repeat every period milliseconds, as passed to
     * LuaTimer.start.
     */
    public LuaTimer timer(LuaObject callback, long period) throws LuaException {
        return timer(callback, 0, period, null);
    }

    public LuaTimer timer(LuaObject callback, long period, Object[] values) throws LuaException {
        return timer(callback, 0, period, values);
    }

    public LuaTimer timer(LuaObject callback, long delay, long period) throws LuaException {
        return timer(callback, delay, period, null);
    }

    public LuaTimer timer(LuaObject callback, long delay, long period, Object[] values) throws LuaException {
        final LuaTimer timer = new LuaTimer(this, callback, values);
        timer.start(delay, period);
        return timer;
    }

    /**
     * The Lua callback is wrapped in TickCallback so any exception from a tick is reported through
     * sendError instead of escaping the Ticker.
     */
    public Ticker ticker(LuaObject callback, long period) throws LuaException {
        final Ticker ticker = new Ticker();
        ticker.setOnTickListener(new TickCallback(callback));
        ticker.setPeriod(period);
        ticker.start();
        return ticker;
    }

    /**
     * Global and shared data live in the LuaApplication singleton, so every LuaView and other
     * context in the process sees the same values.
     */
    @Override
    public Map getGlobalData() {
        return LuaApplication.getInstance().getGlobalData();
    }

    @Override
    public Object getSharedData(String key) {
        return LuaApplication.getInstance().getSharedData(key);
    }

    @Override
    public Object getSharedData(String key, Object value) {
        return LuaApplication.getInstance().getSharedData(key, value);
    }

    @Override
    public boolean setSharedData(String key, Object value) {
        return LuaApplication.getInstance().setSharedData(key, value);
    }

    /**
     * Requires luaExtDir, luaDir, luaPath, luaLpath and luaCpath to be set first, which setRunPath
     * does before calling it. The luajava and package tables are read after openLibs.
     */
    public void initLua() throws Exception {
        L = LuaStateFactory.newLuaState();
        L.openLibs();

        // The context is exported as "activity" and this view as "this", so scripts reach both
        // through those globals.
        L.pushJavaObject((LuaContext) this.mContext);
        L.setGlobal("activity");
        L.pushJavaObject(this);
        L.setGlobal("this");
        // The luajava table stays at -1 while each string is pushed above it, so setField(-2, ...)
        // writes into the table and pop(1) restores an empty stack.
        L.getGlobal("luajava");
        L.pushString(this.luaExtDir);
        L.setField(-2, "luaextdir");
        L.pushString(this.luaDir);
        L.setField(-2, "luadir");
        L.pushString(this.luaPath);
        L.setField(-2, "luapath");
        L.pop(1);

        // package.path and package.cpath decide where require looks, so modules next to the script
        // are found through the patterns setRunPath added to luaLpath.
        L.getGlobal("package");
        L.pushString(this.luaLpath);
        L.setField(-2, "path");
        L.pushString(this.luaCpath);
        L.setField(-2, "cpath");
        L.pop(1);


        // print, set and call are Lua globals implemented by the inner JavaFunction classes below;
        // print replaces the standard Lua print so output goes to toasts and the log.
        new PrintFunction(L).register("print");

        new SetFunction(L).register("set");

        new CallFunction(L).register("call");

    }

    public Object doFile(String path) {
        return doFile(path, new Object[0]);
    }


    /**
     * A path not starting with '/' is taken relative to luaDir; an empty path makes charAt throw
     * StringIndexOutOfBoundsException, which the catch does not handle. Lua failures are reported
     * through sendMsg and give null, so null means either an error or a nil result.
     */
    @Override
    public Object doFile(String path, Object[] args) {
        try {

            if (path.charAt(0) != '/') {
                path = luaDir + "/" + path;
            }
            L.setTop(0);
            // Stack rearrangement: after loading, the stack is [chunk]; pushing debug.traceback
            // and removing debug gives [chunk, traceback]; insert(-2) gives [traceback, chunk].
            // With two args the stack is [traceback, chunk, a1, a2], and the handler index -2-l =
            // -4 points at traceback, so runtime errors carry a stack trace.
            int ok = L.LloadFile(path);
            if (ok == 0) {
                L.getGlobal("debug");
                L.getField(-1, "traceback");
                L.remove(-2);
                L.insert(-2);
                int l = 0;
                if (args != null)
                    l = args.length;
                for (int i = 0; i < l; i++) {
                    L.pushObjectValue(args[i]);
                }
                // Exactly one result is requested, so the chunk's first return value, or nil, is
                // at -1.
                ok = L.pcall(l, 1, -2 - l);
                if (ok == 0) {
                    return L.toJavaObject(-1);
                }
            }
            // Reached after either a load or a call failure; in both cases ok holds the non-zero
            // status and the error message is on top of the stack.
            throw new LuaException(errorReason(ok) + ": " + L.toString(-1));
        } catch (LuaException e) {
            sendMsg(e.getMessage());
        }

        return null;
    }

    /**
     * Same call sequence as doFile, but the chunk comes from an asset and is named by its asset
     * path. Because every Exception is caught here, a missing asset or IOException is reported
     * through sendMsg as well.
     */
    public Object doAsset(String path, Object... args) {
        try {
            byte[] bytes = readAsset(path);
            L.setTop(0);
            int ok = L.LloadBuffer(bytes, path);
            if (ok == 0) {
                L.getGlobal("debug");
                L.getField(-1, "traceback");
                L.remove(-2);
                L.insert(-2);
                int l = 0;
                if (args != null)
                    l = args.length;
                for (int i = 0; i < l; i++) {
                    L.pushObjectValue(args[i]);
                }
                ok = L.pcall(l, 1, -2 - l);
                if (ok == 0) {
                    return L.toJavaObject(-1);
                }
            }
            throw new LuaException(errorReason(ok) + ": " + L.toString(-1));
        } catch (Exception e) {
            sendMsg(e.getMessage());
        }
        return null;
    }


    /**
     * Looks up a global by name and calls it only if it is a function; a missing or non-function
     * global, or a null L, returns null without any message. This is how every View override below
     * reaches the script, so an override with no Lua counterpart just keeps framework behaviour.
     * Error messages are prefixed with funcName to show which callback failed.
     */
    public Object runFunc(String funcName, Object... args) {
        if (L != null)
            try {
                int ok = 0;
                L.setTop(0);
                L.getGlobal(funcName);
                if (L.isFunction(-1)) {
                    L.getGlobal("debug");
                    L.getField(-1, "traceback");
                    L.remove(-2);
                    L.insert(-2);
                    int l = 0;
                    if (args != null)
                        l = args.length;
                    for (int i = 0; i < l; i++) {
                        L.pushObjectValue(args[i]);
                    }
                    ok = L.pcall(l, 1, -2 - l);
                    if (ok == 0) {
                        return L.toJavaObject(-1);
                    }
                    throw new LuaException(errorReason(ok) + ": " + L.toString(-1));
                }
            } catch (LuaException e) {
                sendMsg(funcName + " " + e.getMessage());
            }
        return null;
    }


    /**
     * Runs a Lua source string with the same traceback handler and one-result convention as
     * doFile.
     */
    public Object doString(String str, Object... args) {
        try {
            L.setTop(0);
            int ok = L.LloadString(str);
            if (ok == 0) {
                L.getGlobal("debug");
                L.getField(-1, "traceback");
                L.remove(-2);
                L.insert(-2);
                int l = 0;
                if (args != null)
                    l = args.length;
                for (int i = 0; i < l; i++) {
                    L.pushObjectValue(args[i]);
                }
                ok = L.pcall(l, 1, -2 - l);
                if (ok == 0) {
                    return L.toJavaObject(-1);
                }
            }
            throw new LuaException(errorReason(ok) + ": " + L.toString(-1));
        } catch (LuaException e) {
            sendMsg(e.getMessage());
        }
        return null;
    }

    /**
     * Maps a Lua status code to a label; for example 3 gives "Syntax error" and 7, which has no
     * case, gives "Unknown error 7".
     */
    public String errorReason(int error) {
        switch (error) {
            case 6:
                return "error error";
            case 5:
                return "GC error";
            case 4:
                return "Out of memory";
            case 3:
                return "Syntax error";
            case 2:
                return "Runtime error";
            case 1:
                return "Yield error";
        }
        return "Unknown error " + error;
    }

    /**
     * getAssets prefers the dex loader's AssetManager, so assets from a loaded package override
     * the app's own.
     */
    public byte[] readAsset(String str) throws IOException {
        InputStream in = getAssets().open(str);
        byte[] buf = readAll(in);
        in.close();
        return buf;
    }

    public AssetManager getAssets() {
        if (mLuaDexLoader != null && mLuaDexLoader.getAssets() != null)
            return mLuaDexLoader.getAssets();
        return mContext.getAssets();
    }

    /**
     * what = 0 selects the toast branch of MainHandler, and the text is also written to the log
     * under the tag "lua".
     */
    @Override
    public void sendMsg(String s) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("data", s);
        message.setData(bundle);
        message.what = 0;
        handler.sendMessage(message);
        Log.i("lua", s);
    }


    /**
     * Only forwards to a Lua onError function; nothing is shown unless the script does so.
     */
    @Override
    public void sendError(String s, Exception e) {
        runFunc("onError", s, e);
    }

    /**
     * Only the part before the first dot names the library: "foo.bar" looks for libfoo.so, while
     * ".x" keeps the whole name because p must be above 0. libDir is tried first; otherwise the
     * file is copied from luaDir into libDir. require is then called with the full name, so Lua's
     * cpath decides which file is actually loaded.
     */
    public Object loadLib(String name) throws LuaException {

        int p = name.indexOf(".");
        String libName = name;
        if (p > 0)
            libName = name.substring(0, p);

        String path = libDir + "/lib" + libName + ".so";
        File file = new File(path);
        if (!file.exists()) {
            path = luaDir + "/lib" + libName + ".so";
            file = new File(path);
            if (!file.exists()) {
                throw new LuaException("can not find lib " + name);
            }
            copyFile(luaDir + "/lib" + libName + ".so", libDir + "/lib" + libName + ".so");
        }

        LuaObject require = L.getLuaObject("require");
        return require.call(name);
    }

    /**
     * Does nothing when oldPath does not exist; I/O errors are printed and swallowed, so callers
     * such as loadLib cannot tell whether the copy succeeded. Both streams close through
     * try-with-resources, and the running byte count is printed after each chunk.
     */
    public void copyFile(String oldPath, String newPath) {
        try {

            int bytesum = 0;
            int byteread;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                try (InputStream inStream = new FileInputStream(oldPath);
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    byte[] buffer = new byte[4096];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread;
                        System.out.println(bytesum);
                        fs.write(buffer, 0, byteread);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("复制文件操作出错");
            e.printStackTrace();
        }
    }

    /**
     * Scratch buffer shared by PrintFunction; it is cleared after each print call.
     */
    public StringBuilder output;

    /**
     * Dispatches on msg.what: 0 shows the "data" string as a toast, 1 sets global "data" to the
     * first element of "args", 2 runs function "data" with no arguments, and 3 runs it with "args"
     * as the argument array. Because it runs on the handler's Looper, set and call made from
     * worker threads touch L on that thread.
     */
    public class MainHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    String s = msg.getData().getString("data");
                    showToast(s);
                    break;
                case 1:
                    Bundle data = msg.getData();
                    String k = data.getString("data");
                    Serializable obj = data.getSerializable("args");
                    setField(k, ((Object[]) obj)[0]);
                    break;
                case 2:
                    String function = msg.getData().getString("data");
                    runFunc(function);
                    break;
                case 3:
                    function = msg.getData().getString("data");
                    obj = msg.getData().getSerializable("args");
                    runFunc(function, (Object[]) obj);
                    break;
            }
        }
    }

    /**
     * If the previous toast was shown less than 1000 ms ago, the message is appended on a new line
     * to the same toast instead of creating another. Example: "a" at 0 ms and "b" at 500 ms show
     * "a\nb"; "c" at 1700 ms starts a fresh toast because 1700 - 500 > 1000. lastShow moves with
     * every call, so a steady stream keeps merging.
     */
    @SuppressLint("ShowToast")
    public void showToast(String s) {
        try {
            int duration = Toast.LENGTH_LONG;
            long now = System.currentTimeMillis();
            if (toast == null || now - lastShow > 1000) {
                toastbuilder.setLength(0);
                toast = Toast.makeText(mContext, s, duration);
                toastbuilder.append(s);
            } else {
                toastbuilder.append("\n");
                toastbuilder.append(s);
                toast.setText(toastbuilder.toString());
                toast.setDuration(duration);
            }
            lastShow = now;
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the global immediately on the calling thread; set() posts what = 1 so that
     * MainHandler performs this call on its own thread.
     */
    public void setField(String key, Object value) {
        try {
            L.pushObjectValue(value);
            L.setGlobal(key);
        } catch (Exception e) {
            sendMsg(e.getMessage());
        }
    }

    public void call(String func) {
        push(2, func);
    }

    /**
     * An empty array is sent as what = 2 so the function runs with no arguments; otherwise what =
     * 3 carries the array.
     */
    @Override
    public void call(String func, Object[] args) {
        if (args.length == 0)
            push(2, func);
        else
            push(3, func, args);
    }

    /**
     * The value is wrapped in a one-element array because MainHandler's branch 1 reads element 0
     * of the "args" array.
     */
    @Override
    public void set(String key, Object value) {
        push(1, key, new Object[]{value});
    }


    /**
     * The global stays on the Lua stack after reading; the next doFile, doString or runFunc clears
     * it with setTop(0).
     */
    public Object get(String key) throws LuaException {
        this.L.getGlobal(key);
        return L.toJavaObject(-1);
    }

    /**
     * what picks the MainHandler branch and action is stored under "data", the key every branch
     * reads.
     */
    public void push(int what, String action) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("data", action);
        message.setData(bundle);
        message.what = what;
        handler.sendMessage(message);
    }

    //使用Bundle传递数据
    public void push(int what, String action, Object[] args) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("data", action);
        // The Object[] is stored as a Serializable and cast back to Object[] by MainHandler
        // branches 1 and 3.
        bundle.putSerializable("args", args);

        message.setData(bundle);
        message.what = what;
        //将Message对象发送出去
        handler.sendMessage(message);
    }

    /**
     * Every call reloads the directory fields from LuaApplication and makes a new MainHandler.
     * Only the first call, while L is null, sets luaPath, makes luaDir the script's parent and
     * runs the script. A later call therefore leaves luaDir at the app's local directory and does
     * not reload anything.
     */
    public void setRunPath(String path) {

        RUNPATH = path;
        LuaApplication app = LuaApplication.mApp;

        localDir = app.getLocalDir();
        odexDir = app.getOdexDir();
        libDir = app.getLibDir();
        luaMdDir = app.getMdDir();
        luaCpath = app.getLuaCpath();

        luaDir = localDir;
        luaLpath = app.getLuaLpath();
        luaExtDir = app.getLuaExtDir();

        handler = new MainHandler();


        if (this.L == null) {
            luaPath = path;
            luaDir = new File(path).getParent();
            // For path "/data/p/main.lua", luaDir is "/data/p" and the search path begins
            // "/data/p/?.lua;/data/p/lua/?.lua;/data/p/?/init.lua;" followed by the application's
            // path.
            luaLpath = luaDir + "/?.lua;" + luaDir + "/lua/?.lua;" + luaDir + "/?/init.lua;" + luaLpath;
            try {
                // initLua must come first because the LuaTable and LuaDexLoader need L. The
                // libraries are loaded before doFile so the script can use their classes when it
                // first runs.
                this.initLua();
                this.attr = new LuaTable(L);
                this.mLuaDexLoader = new LuaDexLoader(this);
                this.mLuaDexLoader.loadLibs();
                this.doFile(path);
            } catch (Exception e) {
                this.sendMsg(e.getMessage());
            }
        }
    }

    /**
     * Draw with the view's assigned canvas.
     *
     * @param canvas The canvas on which to draw the view
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The framework draws first, then the script's onDraw draws on the same canvas on top.
        super.onDraw(canvas);
        runFunc("onDraw", canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets the measured size first; the script's onMeasure can then call
        // setMeasuredDimension to replace it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        runFunc("onMeasure", widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        runFunc("onSizeChanged", w, h, oldw, oldh);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        runFunc("onLayout", changed, left, top, right, bottom);
    }

    /**
     * Only a Lua result that is exactly Boolean true consumes the event; false, nil or any other
     * type falls through to the framework. The other boolean overrides below follow the same rule.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final Object result = runFunc("onTouchEvent", event);
        if (result != null) {
            if (result.getClass() == Boolean.class && (Boolean) result)
                return true;
        }
        return super.onTouchEvent(event);
    }


    /**
     * A Lua true forces true; otherwise the framework flag decides, so the script cannot force
     * false.
     */
    @Override
    public boolean willNotDraw() {
        final Object result = runFunc("willNotDraw");
        if (result != null) {
            if (result.getClass() == Boolean.class && (Boolean) result)
                return true;
        }
        return super.willNotDraw();
    }

    @Override
    public boolean willNotCacheDrawing() {
        final Object result = runFunc("willNotCacheDrawing");
        if (result != null) {
            if (result.getClass() == Boolean.class && (Boolean) result)
                return true;
        }
        return super.willNotCacheDrawing();
    }


    /**
     * For the void hooks in this stretch, down to dispatchProvideStructure, the framework method
     * runs first and the Lua function is told afterwards, so the script sees the new state.
     */
    @Override
    public void unscheduleDrawable(Drawable who) {
        super.unscheduleDrawable(who);
        runFunc("unscheduleDrawable", who);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        super.unscheduleDrawable(who, what);
        runFunc("unscheduleDrawable", who, what);
    }

    /**
     * A non-null Lua result is cast to String, so the script's toString must return a string or
     * the cast fails.
     */
    @Override
    public String toString() {
        final Object result = runFunc("toString");
        if (result != null) {
            return (String) result;
        }
        return super.toString();
    }

    @Override
    public void stopNestedScroll() {
        super.stopNestedScroll();
        runFunc("stopNestedScroll");
    }

    @Override
    public boolean startNestedScroll(int axes) {
        final Object result = runFunc("startNestedScroll", axes);
        if (result != null) {
            if (result.getClass() == Boolean.class && (Boolean) result)
                return true;
        }
        return super.startNestedScroll(axes);
    }

    @Override
    public void startAnimation(Animation animation) {
        super.startAnimation(animation);
        runFunc("startAnimation", animation);
    }

    /**
     * A non-null result from the script is used as the ActionMode and the framework is not asked;
     * nil lets the framework start one.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        final Object result = runFunc("startActionMode", callback);
        if (result != null) {
            return (ActionMode) result;
        }
        return super.startActionMode(callback);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        final Object result = runFunc("startActionMode", callback, type);
        if (result != null) {
            return (ActionMode) result;
        }
        return super.startActionMode(callback, type);
    }

    @Override
    public boolean showContextMenu() {
        final Object result = runFunc("showContextMenu");
        if (result != null) {
            if (result.getClass() == Boolean.class && (Boolean) result)
                return true;
        }
        return super.showContextMenu();
    }

    @Override
    public boolean showContextMenu(float x, float y) {
        final Object result = runFunc("showContextMenu", x, y);
        if (result != null) {
            if (result.getClass() == Boolean.class && (Boolean) result)
                return true;
        }
        return super.showContextMenu(x, y);
    }

    /**
     * setX, setY and setZ pass the new coordinate to Lua after the framework has applied it.
     */
    @Override
    public void setX(float x) {
        super.setX(x);
        runFunc("setX", x);
    }

    @Override
    public void setY(float y) {
        super.setY(y);
        runFunc("setY", y);
    }

    @Override
    public void setZ(float z) {
        super.setZ(z);
        runFunc("setZ", z);
    }


    @Override
    public void setWillNotDraw(boolean willNotDraw) {
        super.setWillNotDraw(willNotDraw);
        runFunc("setWillNotDraw", willNotDraw);
    }

    @Override
    public void setWillNotCacheDrawing(boolean willNotCacheDrawing) {
        super.setWillNotCacheDrawing(willNotCacheDrawing);
        runFunc("setWillNotCacheDrawing", willNotCacheDrawing);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        runFunc("setVisibility", visibility);
    }

    @Override
    public void setVerticalScrollbarPosition(int position) {
        super.setVerticalScrollbarPosition(position);
        runFunc("setVerticalScrollbarPosition", position);
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean verticalScrollBarEnabled) {
        super.setVerticalScrollBarEnabled(verticalScrollBarEnabled);
        runFunc("setVerticalScrollBarEnabled", verticalScrollBarEnabled);
    }

    @Override
    public void setVerticalFadingEdgeEnabled(boolean verticalFadingEdgeEnabled) {
        super.setVerticalFadingEdgeEnabled(verticalFadingEdgeEnabled);
        runFunc("setVerticalFadingEdgeEnabled", verticalFadingEdgeEnabled);
    }

    @Override
    public void setTranslationZ(float translationZ) {
        super.setTranslationZ(translationZ);
        runFunc("setTranslationZ", translationZ);
    }

    @Override
    public void setTranslationY(float translationY) {
        super.setTranslationY(translationY);
        runFunc("setTranslationY", translationY);
    }

    @Override
    public void setTranslationX(float translationX) {
        super.setTranslationX(translationX);
        runFunc("setTranslationX", translationX);
    }

    @Override
    public void setTouchDelegate(TouchDelegate delegate) {
        super.setTouchDelegate(delegate);
        runFunc("setTouchDelegate", delegate);
    }

    @Override
    public void setTooltipText(CharSequence tooltipText) {
        super.setTooltipText(tooltipText);
        runFunc("setTooltipText", tooltipText);
    }

    @Override
    public void setTextDirection(int textDirection) {
        super.setTextDirection(textDirection);
        runFunc("setTextDirection", textDirection);
    }

    @Override
    public void setTextAlignment(int textAlignment) {
        super.setTextAlignment(textAlignment);
        runFunc("setTextAlignment", textAlignment);
    }


    /**
     * Both setTag overloads use the Lua name setTag; the script tells them apart by argument
     * count, key and tag or tag alone.
     */
    @Override
    public void setTag(int key, Object tag) {
        super.setTag(key, tag);
        runFunc("setTag", key, tag);
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        runFunc("setTag", tag);
    }

    @Override
    public void setSystemUiVisibility(int visibility) {
        super.setSystemUiVisibility(visibility);
        runFunc("setSystemUiVisibility", visibility);
    }

    @Override
    public void setStateListAnimator(StateListAnimator stateListAnimator) {
        super.setStateListAnimator(stateListAnimator);
        runFunc("setStateListAnimator", stateListAnimator);
    }

    @Override
    public void setSoundEffectsEnabled(boolean soundEffectsEnabled) {
        super.setSoundEffectsEnabled(soundEffectsEnabled);
        runFunc("setSoundEffectsEnabled", soundEffectsEnabled);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        runFunc("setSelected", selected);
    }

    @Override
    public void setScrollbarFadingEnabled(boolean fadeScrollbars) {
        super.setScrollbarFadingEnabled(fadeScrollbars);
        runFunc("setScrollbarFadingEnabled", fadeScrollbars);
    }

    @Override
    public void setScrollY(int value) {
        super.setScrollY(value);
        runFunc("setScrollY", value);
    }

    @Override
    public void setScrollX(int value) {
        super.setScrollX(value);
        runFunc("setScrollX", value);
    }

    @Override
    public void setScrollIndicators(int indicators) {
        super.setScrollIndicators(indicators);
        runFunc("setScrollIndicators", indicators);
    }

    @Override
    public void setScrollIndicators(int indicators, int mask) {
        super.setScrollIndicators(indicators, mask);
        runFunc("setScrollIndicators", indicators, mask);
    }

    @Override
    public void setScrollContainer(boolean isScrollContainer) {
        super.setScrollContainer(isScrollContainer);
        runFunc("setScrollContainer", isScrollContainer);
    }

    @Override
    public void setScrollBarStyle(int style) {
        super.setScrollBarStyle(style);
        runFunc("setScrollBarStyle", style);
    }

    @Override
    public void setScrollBarSize(int scrollBarSize) {
        super.setScrollBarSize(scrollBarSize);
        runFunc("setScrollBarSize", scrollBarSize);
    }

    @Override
    public void setScrollBarFadeDuration(int scrollBarFadeDuration) {
        super.setScrollBarFadeDuration(scrollBarFadeDuration);
        runFunc("setScrollBarFadeDuration", scrollBarFadeDuration);
    }


    @Override
    public void setScrollBarDefaultDelayBeforeFade(int scrollBarDefaultDelayBeforeFade) {
        super.setScrollBarDefaultDelayBeforeFade(scrollBarDefaultDelayBeforeFade);
        runFunc("setScrollBarDefaultDelayBeforeFade", scrollBarDefaultDelayBeforeFade);
    }

    @Override
    public void setScreenReaderFocusable(boolean screenReaderFocusable) {
        super.setScreenReaderFocusable(screenReaderFocusable);
        runFunc("setScreenReaderFocusable", screenReaderFocusable);
    }

    @Override
    public void setScaleY(float scaleY) {
        super.setScaleY(scaleY);
        runFunc("setScaleY", scaleY);
    }

    @Override
    public void setScaleX(float scaleX) {
        super.setScaleX(scaleX);
        runFunc("setScaleX", scaleX);
    }


    @Override
    public void setSaveFromParentEnabled(boolean enabled) {
        super.setSaveFromParentEnabled(enabled);
        runFunc("setSaveFromParentEnabled", enabled);
    }


    @Override
    public void setSaveEnabled(boolean enabled) {
        super.setSaveEnabled(enabled);
        runFunc("setSaveEnabled", enabled);
    }


    @Override
    public void setRotationX(float rotationX) {
        super.setRotationX(rotationX);
        runFunc("setRotationX", rotationX);
    }

    @Override
    public void setRotationY(float rotationY) {
        super.setRotationY(rotationY);
        runFunc("setRotationY", rotationY);
    }

    @Override
    public void setRotation(float rotation) {
        super.setRotation(rotation);
        runFunc("setRotation", rotation);
    }

    @Override
    public void dispatchProvideStructure(ViewStructure structure) {
        super.dispatchProvideStructure(structure);
        runFunc("dispatchProvideStructure", structure);
    }

    /**
     * A Lua true marks the event handled and skips the framework dispatch entirely, including
     * onTouchEvent.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final Object result = runFunc("dispatchTouchEvent", event);
        if (result != null) {
            if (result.getClass() == Boolean.class && (Boolean) result)
                return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        final Object result = runFunc("fitSystemWindows", insets);
        if (result != null) {
            if (result.getClass() == Boolean.class && (Boolean) result)
                return true;
        }
        return super.fitSystemWindows(insets);
    }

    /**
     * Getter overrides cast any non-null Lua result to the framework return type, such as
     * String[], Integer or AutofillValue; nil means the framework value is returned.
     */
    @Override
    public String[] getAutofillHints() {
        final Object result = runFunc("getAutofillHints");
        if (result != null) {
            return (String[]) result;
        }
        return super.getAutofillHints();
    }

    /**
     * The non-null result is unboxed from Integer, so the script must return a value that converts
     * to a Java Integer.
     */
    @Override
    public int getAutofillType() {
        final Object result = runFunc("getAutofillType");
        if (result != null) {
            return (Integer) result;
        }
        return super.getAutofillType();
    }


    @Override
    public AutofillValue getAutofillValue() {
        final Object result = runFunc("getAutofillValue");
        if (result != null) {
            return (AutofillValue) result;
        }
        return super.getAutofillValue();
    }

    @Override
    public int getHorizontalFadingEdgeLength() {
        final Object result = runFunc("getHorizontalFadingEdgeLength");
        if (result != null) {
            return (Integer) result;
        }
        return super.getHorizontalFadingEdgeLength();
    }


    @Override
    public int getScrollIndicators() {
        final Object result = runFunc("getScrollIndicators");
        if (result != null) {
            return (Integer) result;
        }
        return super.getScrollIndicators();
    }


    @Override
    public StateListAnimator getStateListAnimator() {
        final Object result = runFunc("getStateListAnimator");
        if (result != null) {
            return (StateListAnimator) result;
        }
        return super.getStateListAnimator();
    }


    @Override
    public int getVerticalScrollbarWidth() {
        final Object result = runFunc("getVerticalScrollbarWidth");
        if (result != null) {
            return (Integer) result;
        }
        return super.getVerticalScrollbarWidth();
    }

    @Override
    public int getVerticalScrollbarPosition() {
        final Object result = runFunc("getVerticalScrollbarPosition");
        if (result != null) {
            return (Integer) result;
        }
        return super.getVerticalScrollbarPosition();
    }

    @Override
    public int getVerticalFadingEdgeLength() {
        final Object result = runFunc("getVerticalFadingEdgeLength");
        if (result != null) {
            return (Integer) result;
        }
        return super.getVerticalFadingEdgeLength();
    }

    @Override
    public boolean isAccessibilityHeading() {
        final Object result = runFunc("isAccessibilityHeading");
        if (result != null) {
            if (result.getClass() == Boolean.class && (Boolean) result)
                return true;
        }
        return super.isAccessibilityHeading();
    }

    @Override
    public boolean isHovered() {
        final Object result = runFunc("isHovered");
        if (result != null) {
            if (result.getClass() == Boolean.class && (Boolean) result)
                return true;
        }
        return super.isHovered();
    }

    /**
     * A Lua true reports the click as handled without calling the framework performClick, so click
     * listeners are not invoked in that case.
     */
    @Override
    public boolean performClick() {
        final Object result = runFunc("performClick");
        if (result != null) {
            if (result.getClass() == Boolean.class && (Boolean) result)
                return true;
        }
        return super.performClick();
    }

    /**
     * From here to the end of the overrides the order is reversed: the Lua hook runs before the
     * framework method, so the script sees the view's state before the change.
     */
    @Override
    public void requestLayout() {
        runFunc("requestLayout");
        super.requestLayout();
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        runFunc("setBackgroundDrawable", background);
        super.setBackgroundDrawable(background);
    }

    @Override
    public void setDefaultFocusHighlightEnabled(boolean defaultFocusHighlightEnabled) {
        runFunc("setDefaultFocusHighlightEnabled", defaultFocusHighlightEnabled);
        super.setDefaultFocusHighlightEnabled(defaultFocusHighlightEnabled);
    }

    @Override
    public void setFocusedByDefault(boolean isFocusedByDefault) {
        runFunc("setFocusedByDefault", isFocusedByDefault);
        super.setFocusedByDefault(isFocusedByDefault);
    }


    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        runFunc("setFocusableInTouchMode", focusableInTouchMode);
        super.setFocusableInTouchMode(focusableInTouchMode);
    }


    /**
     * Both setFocusable overloads share the Lua name setFocusable; the argument is an int flag in
     * one case and a boolean in the other.
     */
    @Override
    public void setFocusable(int focusable) {
        runFunc("setFocusable", focusable);
        super.setFocusable(focusable);
    }

    @Override
    public void setFocusable(boolean focusable) {
        runFunc("setFocusable", focusable);
        super.setFocusable(focusable);
    }

    @Override
    public void setForeground(Drawable foreground) {
        runFunc("setForeground", foreground);
        super.setForeground(foreground);
    }

    @Override
    public void setForegroundGravity(int foregroundGravity) {
        runFunc("setForegroundGravity", foregroundGravity);
        super.setForegroundGravity(foregroundGravity);
    }

    @Override
    public void setFitsSystemWindows(boolean fitSystemWindows) {
        runFunc("setFitsSystemWindows", fitSystemWindows);
        super.setFitsSystemWindows(fitSystemWindows);
    }

    @Override
    public void setFadingEdgeLength(int length) {
        runFunc("setFadingEdgeLength", length);
        super.setFadingEdgeLength(length);
    }

    @Override
    public void setForegroundTintList(ColorStateList tint) {
        runFunc("setForegroundTintList", tint);
        super.setForegroundTintList(tint);
    }

    @Override
    public void setFilterTouchesWhenObscured(boolean enabled) {
        runFunc("setFilterTouchesWhenObscured", enabled);
        super.setFilterTouchesWhenObscured(enabled);
    }

    @Override
    public void setOutlineProvider(ViewOutlineProvider provider) {
        runFunc("setOutlineProvider", provider);
        super.setOutlineProvider(provider);
    }

    @Override
    public void setOutlineSpotShadowColor(int color) {
        runFunc("setOutlineSpotShadowColor", color);
        super.setOutlineSpotShadowColor(color);
    }

    @Override
    public void setPressed(boolean pressed) {
        runFunc("setPressed", pressed);
        super.setPressed(pressed);
    }

    /**
     * The script receives the caller's list before the framework adds its entries, so anything it
     * adds comes first in the list.
     */
    @Override
    public void addChildrenForAccessibility(ArrayList<View> outChildren) {
        runFunc("addChildrenForAccessibility", outChildren);
        super.addChildrenForAccessibility(outChildren);
    }

    @Override
    public void addExtraDataToAccessibilityNodeInfo(AccessibilityNodeInfo info, String extraDataKey, Bundle arguments) {
        runFunc("addExtraDataToAccessibilityNodeInfo", info, extraDataKey, arguments);
        super.addExtraDataToAccessibilityNodeInfo(info, extraDataKey, arguments);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction) {
        runFunc("addFocusables", views, direction);
        super.addFocusables(views, direction);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        runFunc("addFocusables", views, direction, focusableMode);
        super.addFocusables(views, direction, focusableMode);
    }

    @Override
    public void addKeyboardNavigationClusters(Collection<View> views, int direction) {
        runFunc("addKeyboardNavigationClusters", views, direction);
        super.addKeyboardNavigationClusters(views, direction);
    }

    @Override
    public void addOnAttachStateChangeListener(View.OnAttachStateChangeListener listener) {
        runFunc("addOnAttachStateChangeListener", listener);
        super.addOnAttachStateChangeListener(listener);
    }

    @Override
    public void addOnLayoutChangeListener(View.OnLayoutChangeListener listener) {
        runFunc("addOnLayoutChangeListener", listener);
        super.addOnLayoutChangeListener(listener);
    }


    @Override
    public void addOnUnhandledKeyEventListener(View.OnUnhandledKeyEventListener listener) {
        runFunc("addOnUnhandledKeyEventListener", listener);
        super.addOnUnhandledKeyEventListener(listener);
    }

    @Override
    public void addTouchables(ArrayList<View> views) {
        runFunc("addTouchables", views);
        super.addTouchables(views);
    }

    /**
     * A non-null Lua result is returned as the ViewPropertyAnimator in place of the framework's.
     */
    @Override
    public ViewPropertyAnimator animate() {
        final Object result = runFunc("animate");
        if (result != null) {
            return (ViewPropertyAnimator) result;
        }
        return super.animate();
    }

    @Override
    public void announceForAccessibility(CharSequence text) {
        runFunc("announceForAccessibility", text);
        super.announceForAccessibility(text);
    }

    /**
     * Both autofill overloads call the Lua autofill function, one with a SparseArray of values and
     * one with a single value.
     */
    @Override
    public void autofill(SparseArray<AutofillValue> values) {
        runFunc("autofill", values);
        super.autofill(values);
    }

    @Override
    public void autofill(AutofillValue value) {
        runFunc("autofill", value);
        super.autofill(value);
    }

    @Override
    protected boolean awakenScrollBars() {
        final Object result = runFunc("awakenScrollBars");

        if (result != null) {
            if (result.getClass() == Boolean.class && (Boolean) result)
                return true;
        }
        return super.awakenScrollBars();
    }


    /**
     * Calls the Lua function with no arguments on each tick; an exception is printed and passed to
     * sendError as "onTick", so the script's onError can react.
     */
    class TickCallback implements Ticker.OnTickListener {
        private final LuaObject func;

        TickCallback(LuaObject func) {
            this.func = func;
        }

        @Override
        public void onTick() {
            try {
                func.call();
            } catch (Exception e) {
                e.printStackTrace();
                sendError("onTick", e);
            }
        }
    }


    /**
     * Lua-callable print: arguments start at stack index 2. Userdata is printed through its Java
     * toString, booleans as true or false, and everything else through Lua's toString, with the
     * type name used when no text is produced. Each value is wrapped in tabs and the outer two are
     * cut, so print(1, "x") sends "1\t\tx". A call with no arguments sends an empty message.
     */
    class PrintFunction extends JavaFunction {

        PrintFunction(LuaState L) {
            super(L);
        }

        @Override
        public int execute() {
            if (L.getTop() >= 2) {
                for (int n = 2; n <= L.getTop(); n++) {
                    int t = L.type(n);
                    String out = null;
                    String value = L.typeName(t);
                    if (value.equals("userdata")) {
                        Object jobj = L.toJavaObject(n);
                        if (jobj != null) {
                            out = jobj.toString();
                        }
                    } else if (value.equals("boolean")) {
                        out = L.toBoolean(n) ? "true" : "false";
                    } else {
                        out = L.toString(n);
                    }
                    if (out == null) {
                        out = value;
                    }
                    output.append("\t");
                    output.append(out);
                    output.append("\t");
                }
                // substring(1, length - 1) drops the first and last tab, and setLength(0) clears
                // the shared buffer for the next print.
                sendMsg(output.toString().substring(1, output.length() - 1));
                output.setLength(0);
            } else {
                sendMsg("");
            }
            return 0;
        }
    }

    /**
     * Lua call form set(thread, key, value): stack index 2 is cast to LuaThread and the key and
     * value are handed to LuaThread.set.
     */
    class SetFunction extends JavaFunction {

        SetFunction(LuaState L) {
            super(L);
        }

        @Override
        public int execute() {
            LuaThread thread = (LuaThread) L.toJavaObject(2);
            thread.set(L.toString(3), L.toJavaObject(4));
            return 0;
        }
    }

    /**
     * Lua call form call(thread, name, ...): values from index 4 upward become the argument array,
     * so call(t, "f", 1, 2) gives top 5 and an array of length 2. With only thread and name, the
     * no-argument form is used; with fewer than three values nothing is called.
     */
    class CallFunction extends JavaFunction {

        CallFunction(LuaState L) {
            super(L);
        }

        @Override
        public int execute() {
            LuaThread thread = (LuaThread) L.toJavaObject(2);
            int top = L.getTop();
            if (top > 3) {
                Object[] args = new Object[top - 3];
                for (int i = 4; i <= top; i++)
                    args[i - 4] = L.toJavaObject(i);
                thread.call(L.toString(3), args);
            } else if (top == 3)
                thread.call(L.toString(3));
            return 0;
        }

    }


}
