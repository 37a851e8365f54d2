/*
 * Stand-in for the luajava binding's JavaFunction (the native binding can't be had here): a Java function
 * that Lua calls by a global name. In execute(), index 1 of the stack is the function itself and the
 * arguments start at 2; it returns how many values on top of the stack are its results.
 */
package com.luajava;

import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public abstract class JavaFunction {
    protected LuaState L;

    public JavaFunction(LuaState L) {
        this.L = L;
    }

    public abstract int execute() throws LuaException;

    public void register(String name) {
        L.globals.set(name, new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return L.callJava(JavaFunction.this, args);
            }
        });
    }
}
