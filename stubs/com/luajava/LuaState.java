/*
 * Stand-in for the luajava binding's LuaState (the native binding can't be had here): Lua 5.3's stack API
 * and status codes, kept over a LuaJ interpreter. Each call from pcall or into a JavaFunction gets a stack
 * frame of its own, as in Lua.
 */
package com.luajava;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;
import org.luaj.vm2.lib.jse.LuaObjectCoercion;
import org.luaj.vm2.lib.jse.LuajavaLib;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class LuaState {
    public static final int LUA_MULTRET = -1;
    static final int LUA_ERRRUN = 2, LUA_ERRSYNTAX = 3, LUA_ERRFILE = 7;

    static {
        LuaObjectCoercion.register(LuaObject.class, false, LuaState::toJava, o -> ((LuaObject) o).value);
        LuaObjectCoercion.register(LuaTable.class, true, LuaState::toJava, o -> ((LuaObject) o).value);
    }

    final Globals globals = new Globals();
    private ArrayList<LuaValue> stack = new ArrayList<>();

    LuaState() {
        LoadState.install(globals);
        LuaC.install(globals);
    }

    /**
     * Unlike luaL_openlibs in Lua 5.3, this loads no utf8 library, adds LuaJ's bit32, and uses
     * LuaJ's luajava library, which finds classes through this class's loader.
     */
    public void openLibs() {
        globals.load(new JseBaseLib());
        globals.load(new PackageLib());
        globals.load(new Bit32Lib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        globals.load(new CoroutineLib());
        globals.load(new JseMathLib());
        globals.load(new JseIoLib());
        globals.load(new JseOsLib());
        globals.load(new SandboxLuajavaLib());
        globals.load(new DebugLib());
    }

    /** luajava that finds classes through the loader of this class (under Robolectric, the sandbox's). */
    public static class SandboxLuajavaLib extends LuajavaLib {
        @Override
        protected Class classForName(String name) throws ClassNotFoundException {
            return Class.forName(name, true, LuaState.class.getClassLoader());
        }
    }

    /** nil → null, boolean, number (Integer where it fits, else Long or Double), string, userdata → its object. */
    static Object toJava(LuaValue v) {
        switch (v.type()) {
            case LuaValue.TNIL:
                return null;
            case LuaValue.TBOOLEAN:
                return v.toboolean();
            case LuaValue.TNUMBER:
                return v.isint() ? (Object) v.toint() : v.islong() ? (Object) v.tolong() : (Object) v.todouble();
            case LuaValue.TSTRING:
                return v.tojstring();
            case LuaValue.TUSERDATA:
                return v.touserdata();
            case LuaValue.TTABLE:
                return new LuaTable(v);
            default:
                return new LuaObject(v);
        }
    }

    static LuaValue toLua(Object o) {
        return CoerceJavaToLua.coerce(o);
    }

    static String message(RuntimeException e) {
        LuaValue m = e instanceof LuaError ? ((LuaError) e).getMessageObject() : null;
        return m != null ? m.tojstring() : String.valueOf(e);
    }

    private int index(int idx) {
        return idx > 0 ? idx - 1 : stack.size() + idx;
    }

    private LuaValue value(int idx) {
        int i = index(idx);
        return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NONE;
    }

    private void push(LuaValue v) {
        stack.add(v);
    }

    public int getTop() {
        return stack.size();
    }

    public void setTop(int idx) {
        int size = idx >= 0 ? idx : stack.size() + idx + 1;
        while (stack.size() > size)
            stack.remove(stack.size() - 1);
        while (stack.size() < size)
            push(LuaValue.NIL);
    }

    public void pop(int n) {
        setTop(-n - 1);
    }

    public void remove(int idx) {
        stack.remove(index(idx));
    }

    /** Moves the top value to idx, shifting the values above it up. */
    public void insert(int idx) {
        LuaValue v = stack.remove(stack.size() - 1);
        stack.add(index(idx + (idx < 0 ? 1 : 0)), v);
    }

    public void getGlobal(String name) {
        push(globals.get(name));
    }

    public void setGlobal(String name) {
        globals.set(name, stack.remove(stack.size() - 1));
    }

    public void getField(int idx, String key) {
        push(value(idx).get(key));
    }

    public void setField(int idx, String key) {
        LuaValue table = value(idx);
        table.set(key, stack.remove(stack.size() - 1));
    }

    public void pushString(String s) {
        push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    public void pushJavaObject(Object o) {
        push(toLua(o));
    }

    public void pushObjectValue(Object o) throws LuaException {
        push(toLua(o));
    }

    public boolean isFunction(int idx) {
        return value(idx).isfunction();
    }

    public int type(int idx) {
        return value(idx).type();
    }

    public String typeName(int type) {
        return type < 0 ? "no value" : LuaValue.TYPE_NAMES[type];
    }

    public boolean toBoolean(int idx) {
        return value(idx).toboolean();
    }

    public String toString(int idx) {
        LuaValue v = value(idx);
        return v.isstring() ? v.tojstring() : null;
    }

    public Object toJavaObject(int idx) {
        return toJava(value(idx));
    }

    public LuaObject getLuaObject(String global) {
        return new LuaObject(globals.get(global));
    }

    public int LloadFile(String path) {
        try (InputStream in = new FileInputStream(new File(path))) {
            return load(in, "@" + path);
        } catch (IOException e) {
            // When the file can't be opened, the message is only "cannot open <path>", without the
            // system's reason that luaL_loadfile appends after a colon; the status is 7,
            // LUA_ERRFILE, as in Lua 5.3.
            pushString("cannot open " + path);
            return LUA_ERRFILE;
        }
    }

    public int LloadBuffer(byte[] buffer, String name) {
        return load(new ByteArrayInputStream(buffer), name);
    }

    public int LloadString(String s) {
        return LloadBuffer(s.getBytes(), s);
    }

    private int load(InputStream in, String chunkName) {
        try {
            push(globals.load(in, chunkName, "bt", globals));
            return 0;
        } catch (LuaError e) {
            pushString(message(e));
            return LUA_ERRSYNTAX;
        }
    }

    /**
     * Calls the function below the nargs arguments in a frame of its own. errfunc, when not 0, is the
     * stack index of the handler that turns an error message into the one left on the stack.
     */
    public int pcall(int nargs, int nresults, int errfunc) {
        LuaValue handler = errfunc == 0 ? null : value(errfunc);
        LuaValue[] args = new LuaValue[nargs];
        for (int i = nargs - 1; i >= 0; i--)
            args[i] = stack.remove(stack.size() - 1);
        LuaValue function = stack.remove(stack.size() - 1);
        LuaThread running = globals.running;
        LuaValue previousHandler = running.errorfunc;
        ArrayList<LuaValue> caller = stack;
        stack = new ArrayList<>();
        Varargs results;
        try {
            running.errorfunc = handler;
            results = function.invoke(LuaValue.varargsOf(args));
        } catch (RuntimeException | StackOverflowError e) {
            stack = caller;
            pushString(e instanceof RuntimeException ? message((RuntimeException) e) : "stack overflow");
            return LUA_ERRRUN;
        } finally {
            running.errorfunc = previousHandler;
        }
        stack = caller;
        int n = nresults == LUA_MULTRET ? results.narg() : nresults;
        for (int i = 1; i <= n; i++)
            push(results.arg(i));
        return 0;
    }

    Varargs callJava(JavaFunction function, Varargs args) {
        ArrayList<LuaValue> caller = stack;
        stack = new ArrayList<>();
        try {
            push(toLua(function));
            for (int i = 1; i <= args.narg(); i++)
                push(args.arg(i));
            int n = function.execute();
            LuaValue[] results = stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[0]);
            return LuaValue.varargsOf(results);
        } catch (LuaException e) {
            throw new LuaError(e.getMessage());
        } finally {
            stack = caller;
        }
    }
}
