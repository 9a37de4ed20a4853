package org.belremex.notepad_shared.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Parent activity with Undo animation.
 */
public class AbstractCommonPlatformActivity extends LifeCycleActivity {

    /**
     * Hides with a 250 ms fade-out or shows with a 250 ms fade-in; does nothing if the view
     * already has the target visibility, unless a show comes while the (disabled) view fades out.
     */
    protected void setUndoVisibility(final View btnUndo, final int visibility) {
        if (btnUndo.getVisibility() == visibility && (visibility != View.VISIBLE || btnUndo.isEnabled())) {
            return;
        }
        if (visibility == View.INVISIBLE) {
            // Disabled at once so the button cannot be tapped while it fades.
            btnUndo.setEnabled(false);
            // While a view Animation is attached, this retries every 250 ms until it is cleared.
            if (btnUndo.getAnimation() != null) {
                btnUndo.postDelayed(new Runnable() {
                    @Override public void run() {
                        setUndoVisibility(btnUndo, visibility);
                    }
                }, 250);
                return;
            }
            btnUndo.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                // A ViewPropertyAnimator keeps its listener for later animate() calls on the same
                // view. This flag makes the hide steps run only once.
                boolean ended;

                @Override public void onAnimationEnd(Animator animation) {
                    if (!ended) {
                        btnUndo.setVisibility(visibility);
                        btnUndo.setEnabled(false);
                        btnUndo.clearAnimation();
                        ended = true;
                    }
                }
            }).start();
        } else {
            btnUndo.setEnabled(true);
            // Alpha starts at 0 before the view becomes visible, so it fades in rather than
            // flashing at full opacity.
            btnUndo.setAlpha(0f);
            btnUndo.setVisibility(visibility);
            // Dropping the hide listener keeps a fade-out that this cancels from hiding the button.
            btnUndo.animate().setListener(null).alpha(1f).setDuration(250).start();
        }
    }

}
