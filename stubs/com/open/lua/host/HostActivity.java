/*
 * Stand-in for the app that hosts LuaView (the host program is not part of this project): an Activity that
 * shows one LuaView, runs the script whose path its intent carries (extra "path"), and is the LuaContext
 * that LuaView needs, forwarding each call to that view.
 */
package com.open.lua.host;

import android.app.Activity;
import android.os.Bundle;

import com.androlua.LuaContext;
import com.androlua.LuaGcable;
import com.luajava.LuaState;
import com.open.lua.widget.LuaView;

import java.util.ArrayList;
import java.util.Map;

public class HostActivity extends Activity implements LuaContext {
    public static final String EXTRA_PATH = "path";

    public LuaView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new LuaView(this);
        setContentView(view);
        view.setRunPath(getIntent().getStringExtra(EXTRA_PATH));
    }

    @Override
    public ArrayList<ClassLoader> getClassLoaders() {
        return view.getClassLoaders();
    }

    @Override
    public void regGc(LuaGcable obj) {
        view.regGc(obj);
    }

    @Override
    public String getLuaPath() {
        return view.getLuaPath();
    }

    @Override
    public String getLuaPath(String path) {
        return view.getLuaPath(path);
    }

    @Override
    public String getLuaPath(String dir, String path) {
        return view.getLuaPath(dir, path);
    }

    @Override
    public String getLuaExtPath(String dir) {
        return view.getLuaExtPath(dir);
    }

    @Override
    public String getLuaExtPath(String dir, String path) {
        return view.getLuaExtPath(dir, path);
    }

    @Override
    public String getLuaDir() {
        return view.getLuaDir();
    }

    @Override
    public String getLuaDir(String dir) {
        return view.getLuaDir(dir);
    }

    @Override
    public String getLuaExtDir() {
        return view.getLuaExtDir();
    }

    @Override
    public String getLuaExtDir(String dir) {
        return view.getLuaExtDir(dir);
    }

    @Override
    public void setLuaExtDir(String dir) {
        view.setLuaExtDir(dir);
    }

    @Override
    public String getLuaLpath() {
        return view.getLuaLpath();
    }

    @Override
    public String getLuaCpath() {
        return view.getLuaCpath();
    }

    @Override
    public LuaState getLuaState() {
        return view.getLuaState();
    }

    @Override
    public Object doFile(String path, Object[] args) {
        return view.doFile(path, args);
    }

    @Override
    public void sendMsg(String msg) {
        view.sendMsg(msg);
    }

    @Override
    public void sendError(String title, Exception msg) {
        view.sendError(title, msg);
    }

    @Override
    public void call(String func, Object[] args) {
        view.call(func, args);
    }

    @Override
    public void set(String name, Object value) {
        view.set(name, value);
    }

    @Override
    public Map getGlobalData() {
        return view.getGlobalData();
    }

    @Override
    public Object getSharedData(String key) {
        return view.getSharedData(key);
    }

    @Override
    public Object getSharedData(String key, Object def) {
        return view.getSharedData(key, def);
    }

    @Override
    public boolean setSharedData(String key, Object value) {
        return view.setSharedData(key, value);
    }
}
