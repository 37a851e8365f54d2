/*
 * Marks what a Lua script starts that a context keeps through regGc, so that gc can stop it.
 */
package com.androlua;

/**
 * Something a Lua script started that a context keeps (regGc) so that it can be stopped.
 */
public interface LuaGcable {
    void gc();
}
