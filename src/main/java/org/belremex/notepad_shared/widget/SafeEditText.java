/*
 * An EditText that hides its cursor once 30 seconds pass with no click and no text change. It also
 * retries drawing with a software layer when drawing throws ArrayIndexOutOfBoundsException, and it
 * turns any exception from a long click into false. Each click or text change records the time,
 * sets the cursor's visibility, and posts a delayed recheck. The recheck compares the elapsed time
 * with the timeout.
 */
package org.belremex.notepad_shared.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.EditText;

import java.lang.reflect.Method;

public class SafeEditText extends EditText {
    /**
     * Looked up once when the class loads. It stays null if the lookup fails, and then
     * checkCursorState calls setCursorVisible on every check.
     */
    private static final Method IS_CURSOR_VISIBLE_METHOD;

    static {
        Method method = null;
        try {
            method = SafeEditText.class.getMethod("isCursorVisible");
        } catch (NoSuchMethodException e) {
            // ignore
        }
        IS_CURSOR_VISIBLE_METHOD = method;
    }

    public SafeEditText(Context context) {
        super(context);
    }

    public SafeEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Draws again only once, in software. If this second draw throws, the exception
            // propagates.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            super.onDraw(canvas);
        }
    }

    private static final long IDLE_TIMEOUT_MILLIS = 30000;

    /**
     * Counts construction as activity, so the first check can still show the cursor.
     */
    private Long lastUpdateTime = System.currentTimeMillis();

    @Override
    public boolean performClick() {
        onUpdate();
        return super.performClick();
    }

    private void onUpdate() {
        lastUpdateTime = System.currentTimeMillis();
        checkCursorState();
        // Each update posts its own recheck, and these accumulate. An older recheck that runs
        // after a newer update sees a recent time and leaves the cursor visible.
        postDelayed(checkCursorStateRunnable, IDLE_TIMEOUT_MILLIS);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        onUpdate();
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    private final Runnable checkCursorStateRunnable = new Runnable() {
        @Override
        public void run() {
            checkCursorState();
        }
    };

    @Override
    public boolean performLongClick() {
        try {
            return super.performLongClick();
        } catch (Exception e) {
            return false;
        }
    }

    private void checkCursorState() {
        // The comparison is strict. With the last update at t, a check at t+30000 gives 30000 <
        // 30000, which is false, so the cursor is hidden.
        boolean shouldBeVisible = System.currentTimeMillis() - lastUpdateTime < IDLE_TIMEOUT_MILLIS;
        if (IS_CURSOR_VISIBLE_METHOD == null || myIsCursorVisible() != shouldBeVisible) {
            setCursorVisible(shouldBeVisible);
        }
    }

    private boolean myIsCursorVisible() {
        try {
            // Any reflective failure reads as hidden, so a wanted-visible state still triggers
            // setCursorVisible(true).
            return (Boolean) IS_CURSOR_VISIBLE_METHOD.invoke(this);
        } catch (Exception e) {
            return false;
        }
    }
}
