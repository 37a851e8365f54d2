/*
 * Carries a Lua function across threads as bytecode. The constructor dumps the function in the
 * caller's state. newState builds a separate state for the target thread, and run loads the
 * bytecode there and calls it. Because only the dump moves, upvalues and the caller's globals do
 * not reach the new state. A function that uses them sees nil in their place.
 */
package com.androlua;

import com.luajava.LuaException;
import com.luajava.LuaObject;
import com.luajava.LuaState;
import com.luajava.LuaStateFactory;

/**
 * A Lua function on its way to another thread: dumped in the state that made it, then loaded into a state of
 * that thread's own, so it keeps no upvalues.
 */
final class LuaChunk {
    /**
     * Used by owners such as LuaThread to report errors of their own.
     */
    final LuaContext context;
    private final byte[] code;

    LuaChunk(LuaContext context, LuaObject function) throws LuaException {
        this.context = context;
        this.code = function.dump();
    }

    /** A state with the standard libraries, the context's search paths and the global activity. */
    LuaState newState() {
        LuaState L = LuaStateFactory.newLuaState();
        L.openLibs();
        L.pushJavaObject(context);
        L.setGlobal("activity");
        L.getGlobal("package");
        L.pushString(context.getLuaLpath());
        // package stays on the stack at -1 through both setField calls, so that both fields land
        // in package; pop(1) then leaves the stack empty.
        L.setField(-2, "path");
        L.pushString(context.getLuaCpath());
        L.setField(-2, "cpath");
        L.pop(1);
        return L;
    }

    /**
     * Calls the function (or, with a name, that global of L) with args and gives back all its results. An
     * error is reported through the context instead, and gives null.
     */
    Object[] run(LuaState L, String name, Object[] args) {
        try {
            // Clears whatever an earlier call left behind. LuaThread and LuaTimer call run many
            // times on the same state.
            L.setTop(0);
            L.getGlobal("debug");
            L.getField(-1, "traceback");
            // Leaves debug.traceback alone at slot 1, which is the message handler for pcall, so
            // error text includes a stack trace.
            L.remove(-2);
            int ok = 0;
            if (name == null)
                ok = L.LloadBuffer(code, "function");
            else
                L.getGlobal(name);
            int n = args == null ? 0 : args.length;
            if (ok == 0) {
                for (int i = 0; i < n; i++)
                    L.pushObjectValue(args[i]);
                ok = L.pcall(n, LuaState.LUA_MULTRET, 1);
            }
            if (ok != 0)
                throw new LuaException(L.toString(-1));
            // Results sit above the traceback at slot 1. For example, with return 5, t, true the
            // top is 4, so three results are read from slots 2 to 4.
            Object[] results = new Object[L.getTop() - 1];
            for (int i = 0; i < results.length; i++)
                results[i] = L.toJavaObject(i + 2);
            return results;
        } catch (LuaException e) {
            context.sendMsg(e.getMessage());
            return null;
        }
    }
}
