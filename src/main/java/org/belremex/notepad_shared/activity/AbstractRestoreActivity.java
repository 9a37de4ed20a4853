/*
 * Takes a backup file URI from EXTRA_STREAM or from the intent data and, if it qualifies, starts
 * the platform activity with the URI and a restore flag. A URI whose text contains the file
 * extension is passed on at once. Any other URI has its content read on a background thread and is
 * passed on only if BackupRestore.checkSentinels accepts it. finish() runs in the finally block on
 * every path, including the early returns, so the background check can complete after this
 * activity has finished.
 */
package org.belremex.notepad_shared.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;

import org.belremex.notepad_shared.api.IoAsyncTask;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.api.logging.LogFactory;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.storage.BackupRestore;

public class AbstractRestoreActivity extends LifeCycleActivity {

    private final Class<? extends Activity> platformActivityClass;
    private final String fileExtension;
    @Inject
    private BackupRestore backupRestore;

    public AbstractRestoreActivity(Class<? extends Activity> platformActivityClass, String fileExtension) {
        this.platformActivityClass = platformActivityClass;
        this.fileExtension = fileExtension;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            // EXTRA_STREAM wins over the intent data; the data URI is only used when no stream
            // extra is present.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                restoreBackup(uri);
                return;
            }

            if (intent.getData() == null)
                return;

            restoreBackup(intent.getData());

        } finally {
            finish();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void restoreBackup(final Uri uri)
    {
        // This is a plain substring test on the whole URI text, not a suffix check, so the
        // extension may appear anywhere in it.
        if (!uri.toString().contains(fileExtension)) {
            //Try check plain text
            new IoAsyncTask<Uri, Void, Uri>() {
                @Override
                protected Uri doInBackground2(Uri[] uris) throws IOException {
                    InputStream is = getContentResolver().openInputStream(uris[0]);
                    try {
                        // The whole content is read into memory before the sentinel check. A null
                        // result means the content was rejected and nothing is started.
                        String str = Utils.readIntoString(is);
                        if (BackupRestore.checkSentinels(str))
                            return uris[0];
                        return null;
                    } finally {
                        is.close();
                    }
                }

                @Override
                protected void onPostExecute2(Uri newUri) {
                    if (newUri != null)
                        kickoffPlatformActivity(newUri);
                }
            }.execute(uri);
        } else {
            kickoffPlatformActivity(uri);
        }
    }

    private void kickoffPlatformActivity(Uri uri) {
        LogFactory.getLog(getClass()).error("===Uri: {}", uri);
        final Intent newIntent = new Intent(this, platformActivityClass);
        // AbstractMainActivity.processIntent reacts to this flag by reading the URI back from
        // EXTRA_STREAM and restoring from it.
        newIntent.putExtra(AbstractMainActivity.RESTORE_FROM_URI, true);
        // The URI goes back under EXTRA_STREAM, the same key onCreate reads, together with the
        // RESTORE_FROM_URI flag.
        newIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(newIntent);
    }

}
