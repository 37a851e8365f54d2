/*
 * Stand-in for the luajava binding's LuaTable (the native binding can't be had here): a Lua table held
 * from Java, over LuaJ.
 */
package com.luajava;

import org.luaj.vm2.LuaValue;

public class LuaTable extends LuaObject {
    public LuaTable(LuaState L) {
        super(new org.luaj.vm2.LuaTable());
    }

    LuaTable(LuaValue value) {
        super(value);
    }
}
