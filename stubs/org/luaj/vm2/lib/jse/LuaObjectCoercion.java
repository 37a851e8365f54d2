/*
 * Part of the stand-in for the luajava binding (stubs/com/luajava): LuaJ keeps its coercion maps
 * package-private, so this class, in LuaJ's package, adds the luajava types to them. A Lua function or
 * table passed to a Java parameter of such a type arrives as one, and one handed back to Lua is its value.
 */
package org.luaj.vm2.lib.jse;

import org.luaj.vm2.LuaValue;

import java.util.function.Function;

public final class LuaObjectCoercion implements CoerceJavaToLua.Coercion, CoerceLuaToJava.Coercion {
    private final boolean tablesOnly;
    private final Function<LuaValue, Object> toJava;
    private final Function<Object, LuaValue> toLua;

    private LuaObjectCoercion(boolean tablesOnly, Function<LuaValue, Object> toJava, Function<Object, LuaValue> toLua) {
        this.tablesOnly = tablesOnly;
        this.toJava = toJava;
        this.toLua = toLua;
    }

    public static void register(Class<?> type, boolean tablesOnly, Function<LuaValue, Object> toJava,
                                Function<Object, LuaValue> toLua) {
        LuaObjectCoercion coercion = new LuaObjectCoercion(tablesOnly, toJava, toLua);
        synchronized (CoerceJavaToLua.COERCIONS) {
            CoerceJavaToLua.COERCIONS.put(type, coercion);
        }
        CoerceLuaToJava.COERCIONS.put(type, coercion);
    }

    @Override
    public LuaValue coerce(Object javaValue) {
        return toLua.apply(javaValue);
    }

    @Override
    public int score(LuaValue value) {
        if (value.isnil())
            return CoerceLuaToJava.SCORE_NULL_VALUE;
        return value.istable() || (!tablesOnly && value.isfunction()) ? 0 : CoerceLuaToJava.SCORE_UNCOERCIBLE;
    }

    @Override
    public Object coerce(LuaValue value) {
        return value.isnil() ? null : toJava.apply(value);
    }
}
