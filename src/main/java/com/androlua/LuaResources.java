/*
 * Resources over an extra AssetManager that fall back on a second Resources set with
 * setSuperResources. Only text and drawable lookups fall back. Every other lookup uses only the
 * extra assets.
 */
package com.androlua;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Resources on an AssetManager of their own that fall back on the super resources for a string or drawable
 * they do not hold.
 */
public class LuaResources extends Resources {
    private Resources superResources;

    public LuaResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
    }

    public void setSuperResources(Resources superResources) {
        this.superResources = superResources;
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        try {
            return super.getText(id);
        } catch (NotFoundException e) {
            // Without super resources the original NotFoundException is rethrown unchanged.
            if (superResources == null)
                throw e;
            // If the super resources lack the id too, their own NotFoundException reaches the
            // caller.
            return superResources.getText(id);
        }
    }

    @Override
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
        try {
            return super.getDrawable(id, theme);
        } catch (NotFoundException e) {
            if (superResources == null)
                throw e;
            return superResources.getDrawable(id, theme);
        }
    }
}
