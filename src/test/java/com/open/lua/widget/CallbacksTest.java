/*
 * Checks that LuaView hands view callbacks to Lua functions with their values. It checks drawing
 * and layout values, that only a true result consumes a boolean hook, that value hooks return
 * Lua's value or the superclass value once the hook is removed, and that setter and notification
 * hooks see the view's state.
 */
package com.open.lua.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawingAndLayoutReachLuaWithTheirValues() throws Exception {
        // onDraw paints a red 10x10 square, while the blue background still comes from the view's
        // own drawing.
        LuaView view = Host.run(folder.getRoot(), "function onDraw(canvas)\n"
                + "  local paint = luajava.newInstance('android.graphics.Paint')\n"
                + "  paint:setColor(luajava.bindClass('android.graphics.Color').RED)\n"
                + "  canvas:drawRect(0, 0, 10, 10, paint)\n"
                + "end\n"
                + "function onMeasure(w, h) measured = w .. ',' .. h end\n"
                + "function onSizeChanged(w, h, ow, oh) sized = table.concat({w, h, ow, oh}, ',') end\n"
                + "function onLayout(c, l, t, r, b) laid = table.concat({tostring(c), l, t, r, b}, ',') end");
        view.setBackgroundColor(Color.BLUE);
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // Lays the view out at 20x20 so the bitmap and the view sizes match.
        view.layout(0, 0, 20, 20);
        view.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(5, 5));
        // A pixel outside the red square keeps the background colour, so the normal drawing ran as
        // well as the Lua hook.
        assertEquals(Color.BLUE, bitmap.getPixel(15, 15));

        int spec = View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        // onMeasure gets the raw packed MeasureSpecs, not the decoded sizes.
        assertEquals(spec + "," + spec, view.get("measured"));
        view.layout(1, 2, 31, 42);
        // Resizing from 20x20 to 30x40 gives the new width and height first, then the old ones.
        assertEquals("30,40,20,20", view.get("sized"));
        // The first value is the changed flag, which is true because the bounds moved.
        assertEquals("true,1,2,31,42", view.get("laid"));
    }

    @Test
    public void onlyATrueFromLuaConsumesABooleanHook() throws Exception {
        LuaView view = Host.run(folder.getRoot(), "function performClick() return answer end\n"
                + "function dispatchTouchEvent(e) return answer end\n"
                + "function onTouchEvent(e) touched = true end");
        int[] clicks = {0};
        view.setOnClickListener(v -> clicks[0]++);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);

        view.setField("answer", true);
        // A true from performClick consumes the click, so the Java click listener does not run. A
        // true from dispatchTouchEvent keeps onTouchEvent from running.
        assertTrue(view.performClick());
        assertTrue(view.dispatchTouchEvent(down));
        assertEquals(0, clicks[0]);
        assertEquals(null, view.get("touched"));

        view.setField("answer", false);
        // A false still returns true, because the superclass then runs performClick and the
        // listener counts one click.
        assertTrue(view.performClick());
        assertEquals(1, clicks[0]);
        view.dispatchTouchEvent(down);
        assertEquals(true, view.get("touched"));

        // Removing the Lua function brings back the plain superclass click.
        view.setField("performClick", null);
        view.performClick();
        assertEquals(2, clicks[0]);
    }

    @Test
    public void valueHooksReturnLuaValuesElseSupers() throws Exception {
        LuaView view = Host.run(folder.getRoot(), "function toString() return 'lua view' end\n"
                + "function getVerticalFadingEdgeLength() return 7 end");
        // Lua's return values take the place of the view's own results.
        assertEquals("lua view", view.toString());
        assertEquals(7, view.getVerticalFadingEdgeLength());
        int scrollIndicators = view.getScrollIndicators();
        view.setField("toString", null);
        view.setField("getVerticalFadingEdgeLength", null);
        // With the hooks removed, the superclass results come back: Object's toString form and the
        // fading edge length set just after.
        assertTrue(view.toString().startsWith(LuaView.class.getName()));
        view.setVerticalFadingEdgeEnabled(true);
        view.setFadingEdgeLength(3);
        assertEquals(3, view.getVerticalFadingEdgeLength());
        // A method with no Lua function keeps its superclass result throughout.
        assertEquals(scrollIndicators, view.getScrollIndicators());
    }

    @Test
    public void settersAndNotificationsCallLuaWithTheValue() throws Exception {
        // The setX hook reads getX inside itself, so the test shows whether the superclass setter
        // ran before the hook.
        LuaView view = Host.run(folder.getRoot(), "function setX(x) seenX = x; xThen = this:getX() end\n"
                + "function setVisibility(v) seenVisibility = v end\n"
                + "function requestLayout() requestedThen = this:isLayoutRequested() end\n"
                + "function addTouchables(views) touchables = views end");
        Host.idle();
        view.setX(2.5f);
        assertEquals(2.5, view.get("seenX"));
        // 2.5 is seen inside the hook, so the new X is already applied when Lua is called. The
        // value comes back as a Double because a Lua number is a double.
        assertEquals(2.5, view.get("xThen"));
        view.setVisibility(View.INVISIBLE);
        assertEquals(View.INVISIBLE, view.get("seenVisibility"));
        view.requestLayout();
        // Inside the hook the layout is not yet requested, but it is afterwards, so the hook runs
        // before the superclass requestLayout.
        assertEquals(false, view.get("requestedThen"));
        assertTrue(view.isLayoutRequested());
        view.setClickable(true);
        ArrayList<View> views = new ArrayList<>();
        view.addTouchables(views);
        // The hook gets the very list object that was passed in. It is not empty because the
        // clickable view added itself.
        assertSame(views, view.get("touchables"));
        assertFalse(views.isEmpty());
    }
}
