/*
 * Drag-and-fling controller for the contents list that allows dragging and fling removal only in
 * contents mode, and never for the last row, which is treated as a locked blank page. Drags start
 * from the drag_handle view. While a drag is in progress and that locked row is visible, the
 * floating row is clamped so it cannot pass the locked row.
 */
package org.belremex.notepad_shared.activity;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import org.belremex.notepad_shared.R;

public class SectionController extends DragSortController
{
  private ContentsActivityBase.ContentsAdapterBase mAdapter;
  DragSortListView mDslv;
  private int mPos;
  private int origHeight = -1;

  SectionController(DragSortListView dslv, ContentsActivityBase.ContentsAdapterBase adapter) {
    super(dslv, R.id.drag_handle, DragSortController.ON_DOWN, DragSortController.FLING_REMOVE);
    mDslv = dslv;
    mAdapter = adapter;
    setDragInitMode(DragSortController.ON_DRAG);
    setRemoveEnabled(true);
  }

  /**
   * In contents mode the last row is locked.
   */
  public boolean isLockedBlankPage(int position) {
    return mAdapter.fragment.mode == ContentsActivityBase.Mode.MODE_CONTENTS && position == mAdapter.getCount() - 1;
  }

  @Override
  public int startFlingPosition(MotionEvent event) {
    return super.startFlingPosition(event);
  }

  @Override
  public int startDragPosition(MotionEvent ev) {
    // Other modes show search results or status rows rather than pages in storage order, so no
    // drag may start.
    if (mAdapter.fragment.mode != ContentsActivityBase.Mode.MODE_CONTENTS) return -1;
    int res = super.dragHandleHitPosition(ev);
    // Returning -1 keeps the locked last row from being dragged.
    if (isLockedBlankPage(res))
      return -1;
    return super.startDragPosition(ev);
  }

  @Override
  public View onCreateFloatView(int position) {
    // Use the adapter to create the floating View
    mPos = position;
    View v = mAdapter.getView(position, null, mDslv);
    Drawable background = v.getBackground();
    // 10000 is the highest Drawable level.
    background.setLevel(10000);
    return v;
  }

  @Override
  public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint)
  {
    final int first = mDslv.getFirstVisiblePosition();
    final int last = mDslv.getLastVisiblePosition();

    final int curPos = mPos;
    final int divHeight = mDslv.getDividerHeight();
    if (origHeight == -1) {
      origHeight = floatView.getHeight();
    }

    if (touchPoint.x > mDslv.getWidth() / 2) {
      ViewGroup.LayoutParams lp = floatView.getLayoutParams();
      floatView.setLayoutParams(lp);
    }
    // Clamping applies only when the last visible row is the locked page.
    if (!isLockedBlankPage(last))
      return;
    View lastView = mDslv.getChildAt(last - first);
    if (lastView != null)
    {
      if (curPos > last) {
        int limit = lastView.getBottom() + divHeight;
        if (floatPoint.y < limit) {
          floatPoint.y = limit;
        }
      } else {
        // Example: locked row top 900, divider 2, float height 100 give a limit of 798, so a float
        // at 850 is pulled up to 798 and stays above the locked row.
        int limit = lastView.getTop() - divHeight - floatView.getHeight();
        if (floatPoint.y > limit) {
          floatPoint.y = limit;
        }
      }
    }
  }

  @Override
  public int flingHandleHitPosition(MotionEvent ev) {
    if (mAdapter.fragment.mode != ContentsActivityBase.Mode.MODE_CONTENTS)
      return -1;
    int res = super.flingHandleHitPosition(ev);
    // Refusing the locked row means the blank page cannot be flung away for deletion.
    return isLockedBlankPage(res) ? -1 : res;
  }

  @Override
  public void onDestroyFloatView(View floatView) {

  }
}
