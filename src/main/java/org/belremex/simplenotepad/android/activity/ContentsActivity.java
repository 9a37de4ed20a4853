package org.belremex.simplenotepad.android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.belremex.notepad_shared.api.IoAsyncTask;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.simplenotepad.android.R;
import org.belremex.simplenotepad.android.activity.api.SimpleNotepad;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class ContentsActivity extends RoboActivity {

    public static final int DIALOG_CONFIRM = 1;

    public static final String PAGE_TO_DELETE = "PAGE_TO_DELETE";

    @Inject
    PageStorage pageStorage;
    @Inject
    UiThreadProps uiThreadProps;

    @InjectView(R.id.lv_contents)
    DragSortListView listView;

    SectionController sectionController;

    private ContentsAdapter adapter;
    private BroadcastReceiver broadcastReceiver;

    private int pageToDelete;
    private boolean destroyed;

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String theme = uiThreadProps.getUiThreadProperty("PROP_THEME");
        if (theme == null  ||  theme.length() == 0) {
            setTheme(R.style.notepad_light);
        } else {
            setTheme(Integer.parseInt(theme));
        }

        if (savedInstanceState != null) {
            pageToDelete = savedInstanceState.getInt(PAGE_TO_DELETE, -3);
        }

        setContentView(R.layout.contents);

        new IoAsyncTask<Void, Void, List<String>>() {

            @Override
            protected List<String> doInBackground2(Void... params)
                    throws IOException {
                return pageStorage.getContents();
            }

            @Override
            protected void onPostExecute2(List<String> result) {
                if (destroyed) {
                    return;
                }
                adapter = new ContentsAdapter(result);
                listView.setAdapter(adapter);

                sectionController = new SectionController(listView, adapter);
                listView.setFloatViewManager(sectionController);
                listView.setOnTouchListener(sectionController);
                listView.setDragEnabled(true);
            }

        }.execute();

        setResult(-1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                setResult(position);
                finish();
            }

        });

        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (SimpleNotepad.PAGES_REORDERED.equals(intent.getAction())) {
                    onPagesReordered();
                }
            }

        };
        IntentFilter filter = new IntentFilter(SimpleNotepad.PAGES_REORDERED);
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
        destroyed = true;
    }

    @SuppressLint("StaticFieldLeak")
    private void onPagesReordered() {
        new IoAsyncTask<Void, Void, List<String>>() {

            @Override
            protected List<String> doInBackground2(Void... params)
                    throws IOException {
                return pageStorage.getContents();
            }

            @Override
            protected void onPostExecute2(List<String> result) {
                if (destroyed) {
                    return;
                }
                if (sectionController != null) {
                    sectionController.mAdapter.replacePages(result);
                }
            }

        }.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(PAGE_TO_DELETE, pageToDelete);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_CONFIRM:
            DeleteDialog dialog = new DeleteDialog(this);
            Window window = dialog.getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
            dialog.setContentView(R.layout.confirmation);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                
                @Override
                public void onDismiss(DialogInterface dialog2) {
                    if (!dialog.pageDeleted) {
                        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            Button noBtn = (Button) dialog.findViewById(R.id.no);
            Button yesBtn = (Button) dialog.findViewById(R.id.yes);
            noBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
                
            });
            yesBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    removePage(pageToDelete);
                    dialog.pageDeleted = true;
                    dialog.dismiss();
                }
                
            });
            dialog.setCancelable(true);
            return dialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DIALOG_CONFIRM:
            ((DeleteDialog)dialog).pageDeleted = false;
            break;
        default:
            super.onPrepareDialog(id, dialog);
            break;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void removePage(final int pageToDelete) {
        new IoAsyncTask<Void, Void, Void> () {

            @Override
            protected Void doInBackground2(Void... params) throws IOException {
                // storage page numbers are 1-based
                pageStorage.removePage(pageToDelete + 1);
                return null;
            }

            @Override
            protected void onPostExecute2(Void result) {
                if (destroyed) {
                    return;
                }
                adapter.pages.remove(pageToDelete);
                adapter.notifyDataSetChanged();
                Intent intent = new Intent(SimpleNotepad.PAGES_REORDERED);
                sendBroadcast(intent);
            }
            
        }.execute();
    }

    public class DeleteDialog extends Dialog {

        private boolean pageDeleted;

        DeleteDialog(Context context) {
            super(context);
        }

    }

    private class ContentsAdapter extends BaseAdapter implements
            DragSortListView.DropListener, DragSortListView.RemoveListener {

        private final List<String> pages;

        private ContentsAdapter(List<String> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public String getItem(int position) {
            return pages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.contents_item, parent, false);
            }
            TextView label = (TextView)convertView.findViewById(R.id.label);
            String text = getItem(position);
            label.setText(text.length() == 0 ? getString(R.string.empty_page) : text);

            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(text.length() == 0 ? R.attr.contents_item_blank : R.attr.contents_item, typedValue, true);
            label.setTextColor(typedValue.data);

            String fontSize = uiThreadProps.getUiThreadProperty("PROP_FONT_SIZE");
            if (fontSize == null  ||  fontSize.length() == 0) {
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            } else {
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(fontSize));
            }
            View dragHandle = convertView.findViewById(R.id.drag_handle);
            dragHandle.setVisibility(position == getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
            return convertView;
        }

        @SuppressLint("StaticFieldLeak")
        @Override
        public void drop(final int from, final int to) {
            if (from == to) {
                return;
            }

            pages.add(to, pages.remove(from));

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    pageStorage.movePage(from + 1, to + 1);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (destroyed) {
                        return;
                    }
                    Intent intent = new Intent(SimpleNotepad.PAGES_REORDERED);
                    sendBroadcast(intent);
                }
                
            }.execute();

            notifyDataSetChanged();
        }

        @Override
        public void remove(int which) {
            pageToDelete = which;
            showDialog(DIALOG_CONFIRM);
        }

        private void replacePages(List<String> newPages) {
            pages.clear();
            pages.addAll(newPages);
            sectionController.blankPagePos = newPages.size() - 1;
            notifyDataSetChanged();
        }

    }

     private class SectionController extends DragSortController {

         DragSortListView mDslv;
         private ContentsAdapter mAdapter;
         private int mPos;

         private int origHeight = -1;

         private int blankPagePos;

         SectionController(DragSortListView dslv, ContentsAdapter adapter) {
             super(dslv, R.id.drag_handle, DragSortController.ON_DOWN, 1);
             mDslv = dslv;
             mAdapter = adapter;
             blankPagePos = adapter.getCount() - 1; 
             setDragInitMode(1);
             setRemoveEnabled(true);
         }

         @Override
        public int startFlingPosition(MotionEvent event) {
            return super.startFlingPosition(event);
        }

        @Override
        public int flingHandleHitPosition(MotionEvent ev) {
            int handlePos = super.flingHandleHitPosition(ev);
            if (handlePos >= blankPagePos) {
                return DragSortController.MISS;
            } else {
                return handlePos;
            }
        }

        @Override
        public int startDragPosition(MotionEvent ev) {
            int handlePos = super.dragHandleHitPosition(ev);
            if (handlePos == blankPagePos) {
                return DragSortController.MISS;
            }
            return super.startDragPosition(ev);
        }

        @Override
         public View onCreateFloatView(int position) {
             mPos = position;

             View v = mAdapter.getView(position, null, mDslv);
             v.getBackground().setLevel(10000);
             return v;
         }

         @Override
         public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {

            final int first = mDslv.getFirstVisiblePosition();
            final int lvDivHeight = mDslv.getDividerHeight();

            if (origHeight == -1) {
                origHeight = floatView.getHeight();
            }

            View div = mDslv.getChildAt(blankPagePos - first);

            if (touchPoint.x > mDslv.getWidth() / 2) {
                ViewGroup.LayoutParams lp = floatView.getLayoutParams();
                floatView.setLayoutParams(lp);
            }

            if (div != null) {
                if (mPos > blankPagePos) {
                    // don't allow floating View to go above the blank page
                    final int limit = div.getBottom() + lvDivHeight;
                    if (floatPoint.y < limit) {
                        floatPoint.y = limit;
                    }
                } else {
                    final int limit = div.getTop() - lvDivHeight - floatView.getHeight();
                    if (floatPoint.y > limit) {
                        floatPoint.y = limit;
                    }
                }
            }

        }

         @Override
         public void onDestroyFloatView(View floatView) {
             // do nothing
         }

    }

}
