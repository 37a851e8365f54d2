/*
 * Stand-in for the luajava binding's LuaException (the native binding can't be had here): the checked
 * exception of the Lua stack API, over LuaJ.
 */
package com.luajava;

public class LuaException extends Exception {
    public LuaException(String message) {
        super(message);
    }
}
