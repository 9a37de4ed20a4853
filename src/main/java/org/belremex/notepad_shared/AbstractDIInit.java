/*
 * Sets up the shared singletons each app needs before its own ones. It registers an AsyncRunner
 * that runs each Runnable on a new AsyncTask, then an AppData built from the app's files directory
 * and its package version name, which is null if the package lookup fails. It then asks DIRegistry
 * for a SelfTest and ignores the result, and finally calls the subclass's initializeSingletons.
 */
package org.belremex.notepad_shared;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import org.belremex.notepad_shared.api.AsyncRunner;
import org.belremex.notepad_shared.di.DIInit;
import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.storage.AppData;
import org.belremex.notepad_shared.storage.SelfTest;

/**
 * Parent DIInit.
 */
public abstract class AbstractDIInit implements DIInit {

    @Override public void initialize(Context context) {
        DIRegistry.singleton(AsyncRunner.class, new AsyncTaskRunner());
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Suppress.
        }
        DIRegistry.singleton(AppData.class, new AppData(
            context.getFilesDir(), info != null ? info.versionName : null));
        // The instance is only requested and never kept, and by now the AsyncRunner and AppData
        // are already registered.
        DIRegistry.getInstanceForType(context, SelfTest.class);
        initializeSingletons(context);
    }

    /**
     * Runs last in initialize, after the shared singletons are registered.
     */
    public abstract void initializeSingletons(Context context);

    private static class AsyncTaskRunner extends AsyncRunner {
        @Override public void runInBackground(Runnable r) {
            // A new Task is made on every call, because an AsyncTask instance can be executed only
            // once.
            new Task(r).execute();
        }
    }

    private static class Task extends AsyncTask<Void, Void, Void> {
        private final Runnable r;

        private Task(Runnable r) {
            this.r = r;
        }

        @Override protected Void doInBackground(Void... params) {
            r.run();
            return null;
        }
    }
}
