/*
 * Platform-specific hooks for the main notepad screen: the options and popup menus, a share action
 * in the text selection bar, the screen height, hint recoloring on resize, and a fading undo
 * button. MainActivity calls these overrides. The popup menu routes its clicks through
 * onOptionsItemSelected, so both menus share one handler. The undo button's visibility, enabled
 * flag and attached animation together tell whether it is shown, hidden or fading out.
 */
package org.belremex.simplenotepad.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Point;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.belremex.simplenotepad.android.R;

public class PlatformActivity extends MainActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // Icons are looked up by field name through reflection; if a field is missing, the
        // exception is swallowed and the item keeps whatever icon it already had.
        try {
            menu.findItem(R.id.menu_item_send_mail)
                    .setIcon(android.R.drawable.class.getField("ic_menu_compose").getInt(null));
        } catch (Exception e) {

        }
        try {
            menu.findItem(R.id.menu_item_send_sms)
                    .setIcon(android.R.drawable.class.getField("ic_menu_start_conversation").getInt(null));
        } catch (Exception e) {

        }

        return true;
    }

    @Override
    protected void preparePageEditText(EditText pageText) {
        pageText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            // Holds the item added in onCreateActionMode so a click can be matched by identity.
            private MenuItem share;

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                share = menu.add(R.string.menu_share);
                share.setIcon(android.R.drawable.ic_menu_share);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item == share) {
                    PlatformActivity.this.sharePage();
                    return true;
                }
                // Returning false lets the default handling run for the other selection items.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

        });
    }

    @Override
    protected int getScreenHeight() {
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        return point.y;
    }

    @Override
    protected void setScrollViewResizeHook(
            View scrollView, final EditText pageText) {
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change in height triggers recoloring; a move or a width-only change does
                // not.
                if ((bottom - top) != (oldBottom - oldTop)) {
                    updateHintColors(pageText);
                }
            }

        });
    }

    @Override
    protected void setUndoVisibility(final View btnUndo, final int visibility) {
        // A visible, disabled button is still fading out, so a show goes on.
        if (btnUndo.getVisibility() == visibility && (visibility != View.VISIBLE || btnUndo.isEnabled())) {
            return;
        }
        // Hiding disables the button first, so it can't be clicked while it fades.
        if (visibility == View.INVISIBLE) {
            btnUndo.setEnabled(false);
            // While a view animation is still attached, the hide is retried every 250 ms until it
            // clears.
            if (btnUndo.getAnimation() != null) {
                btnUndo.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        setUndoVisibility(btnUndo, visibility);
                    }

                }, 250);
            } else {
                btnUndo.animate().alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter() {

                    // Ensures the hide runs at most once, even if onAnimationEnd fires again for
                    // the same listener.
                    boolean ended;

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!ended) {
                            btnUndo.setVisibility(visibility);
                            // Clearing the view animation lets a later hide go straight to the
                            // fade instead of waiting.
                            btnUndo.clearAnimation();
                            ended = true;
                        }
                    }

                }).start();
            }
        } else {
            btnUndo.setEnabled(true);
            // Starting from alpha 0 makes the show fade in, reaching full opacity after 250 ms.
            btnUndo.setAlpha(0);
            btnUndo.setVisibility(visibility);
            // Dropping the hide listener keeps a fade-out that this cancels from hiding the button.
            btnUndo.animate().setListener(null).alpha(1).setDuration(250).start();
        }
    }

    @Override
    protected void onMenuButtonClicked(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.inflate(R.menu.main_menu);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The click is always reported as handled, whatever onOptionsItemSelected returns.
                onOptionsItemSelected(item);
                return true;
            }

        });
        menu.show();
    }

}
