/*
 * Stand-in for the luajava binding's LuaStateFactory (the native binding can't be had here): makes a
 * LuaState backed by LuaJ.
 */
package com.luajava;

public class LuaStateFactory {
    public static LuaState newLuaState() {
        return new LuaState();
    }
}
