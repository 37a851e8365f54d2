/*
 * Stand-in for the luajava binding's LuaObject (the native binding can't be had here): a Lua value held
 * from Java, over LuaJ.
 */
package com.luajava;

import org.luaj.vm2.LuaClosure;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.compiler.DumpState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class LuaObject {
    final LuaValue value;

    LuaObject(LuaValue value) {
        this.value = value;
    }

    /** Calls the value with the args and gives back its first result. */
    public Object call(Object... args) throws LuaException {
        LuaValue[] values = new LuaValue[args == null ? 0 : args.length];
        for (int i = 0; i < values.length; i++)
            values[i] = LuaState.toLua(args[i]);
        try {
            return LuaState.toJava(value.invoke(LuaValue.varargsOf(values)).arg1());
        } catch (RuntimeException e) {
            throw new LuaException(LuaState.message(e));
        }
    }

    /** The function as a binary chunk, as string.dump gives it; its upvalues are not kept. */
    public byte[] dump() throws LuaException {
        if (!(value instanceof LuaClosure))
            throw new LuaException("unable to dump given function");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            DumpState.dump(((LuaClosure) value).p, out, false);
        } catch (IOException e) {
            throw new LuaException(e.getMessage());
        }
        return out.toByteArray();
    }
}
