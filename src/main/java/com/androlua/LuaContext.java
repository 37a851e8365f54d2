/*
 * Lists what LuaView and the Lua code it runs expect from their host. This covers class loading,
 * Lua and external paths, the running state, messaging and errors, calls into Lua, and access to
 * global and shared data. The tests show that set and call are posted to run later, while a file
 * is loaded on the spot.
 */
package com.androlua;

import com.luajava.LuaState;

import java.util.ArrayList;
import java.util.Map;

/**
 * What a LuaView and the Lua code it runs ask of the context that hosts them.
 */
public interface LuaContext {
    ArrayList<ClassLoader> getClassLoaders();

    /**
     * Keeps objects such as LuaTimer or LuaThread so that their gc can stop them later.
     */
    void regGc(LuaGcable obj);

    String getLuaPath();

    String getLuaPath(String path);

    String getLuaPath(String dir, String path);

    String getLuaExtPath(String dir);

    String getLuaExtPath(String dir, String path);

    String getLuaDir();

    String getLuaDir(String dir);

    String getLuaExtDir();

    String getLuaExtDir(String dir);

    void setLuaExtDir(String dir);

    String getLuaLpath();

    String getLuaCpath();

    LuaState getLuaState();

    Object doFile(String path, Object[] args);

    void sendMsg(String msg);

    void sendError(String title, Exception msg);

    /**
     * The tests show both call and set are posted, not run at once.
     */
    void call(String func, Object[] args);

    void set(String name, Object value);

    Map getGlobalData();

    Object getSharedData(String key);

    Object getSharedData(String key, Object def);

    boolean setSharedData(String key, Object value);
}
