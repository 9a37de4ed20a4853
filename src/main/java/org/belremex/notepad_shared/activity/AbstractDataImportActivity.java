/*
 * Receives shared plain text and hands it to the activity class given to the constructor. onCreate
 * looks for the text in three places in turn: the intent's data string, then EXTRA_TEXT, then the
 * joined clip data items. importText starts the target activity with the text and an append flag,
 * then finishes this one. Intents whose type is not text/plain return before any of this.
 */
package org.belremex.notepad_shared.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class AbstractDataImportActivity extends LifeCycleActivity {

    private final Class<? extends Activity> mainActivityClass;

    public AbstractDataImportActivity(Class<? extends Activity> mainActivityClass) {
        this.mainActivityClass = mainActivityClass;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (!"text/plain".equals(intent.getType()))
            return;

        String text = intent.getDataString();

        if (text == null)
            text = intent.getStringExtra(Intent.EXTRA_TEXT);

        if (text == null) {
            StringBuilder data = new StringBuilder();
            // ClipData only exists from Jelly Bean on. Each item is coerced to text and joined
            // with no separator, so items "a" and "b" give "ab". An empty result leaves text null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && intent.getClipData() != null) {
                for(int i = 0; i < intent.getClipData().getItemCount(); i++)
                    data.append(intent.getClipData().getItemAt(i).coerceToText(this));
                if (data.length() > 0)
                    text = data.toString();
            }
        }

        // None of the three sources gave any text, so close without starting the target.
        if (text == null) {
            finish();
            return;
        }

        importText(text);
    }

    @SuppressLint("StaticFieldLeak")
    private void importText(String text) {
        Intent mainActivityIntent = new Intent(this, mainActivityClass);
        // APPEND_PAGE makes AbstractMainActivity.processIntent append PAGE_TEXT as a new page.
        mainActivityIntent.putExtra(AbstractMainActivity.APPEND_PAGE, true);
        mainActivityIntent.putExtra(AbstractMainActivity.PAGE_TEXT, text);
        startActivity(mainActivityIntent);
        // Finishing here keeps this activity from staying behind the one just started.
        finish();
    }

}
