/*
 * Holds app-wide string settings in memory for the UI and saves them to a properties file under
 * the app's files root. The constructor starts a background task that reads or creates the file
 * and adds the first version, the install time and a fresh self-test result. The task then hands
 * the result back through onPostExecute, where it becomes the live set and any queued handlers
 * run. Each later set updates the live set and starts a background write of a copy. Until loading
 * ends, getters return null or the default, and setters are deferred.
 */
package org.belremex.notepad_shared.storage;

import android.os.AsyncTask;

import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;

@Singleton
public class UiThreadProps implements PropStore {
    public static final String PROP_FONT_SIZE = "PROP_FONT_SIZE";
    public static final String PROP_THEME = "PROP_THEME";
    /**
     * The quoted text, not the constant name, is the key stored in the file, so changing any of
     * these strings stops existing files from supplying that value.
     */
    public static final String PROP_CUR_PAGE = "CUR_PAGE";
    public static final String PROP_INSTANCE_ID = "INSTANCE_ID";

    public static final String PROP_SELF_TEST = "PROP_SELF_TEST";

    public static final String PROP_INITIAL_VERSION = "INITIAL_VERSION";
    public static final String PROP_INSTALL_DATE = "INSTALL_DATE";

    public static final String PROP_START_COUNT = "START_COUNT";

    public static final String PROP_RATE_COUNT = "RATE_COUNT";
    public static final String PROP_RATE_HIDDEN = "RATE_HIDDEN";
    public static final String PROP_RATE_COMPLETE = "RATE_COMPLETE";
    public static final String PROP_GETNP_HIDDEN = "GETNP_HIDDEN";

    private static final String FILE_NOTEPAD_INFO_DAT = "notepad_info.dat";
    /**
     * One of these two header texts is written at the top of the file, chosen by whether
     * appVersion starts with "1".
     */
    private static final String NOTEPAD_CONFIGURATION_1 = "Simple notepad configuration";
    private static final String NOTEPAD_CONFIGURATION_2 = "Notepad Pro configuration";

    private static final Log log = LogFactory.getLog(UiThreadProps.class);

    /**
     * Stays null until PropsInitTask delivers its result, so a null value is what marks "not
     * loaded yet" for every method below.
     */
    private volatile Properties uiThreadProps;

    /**
     * Filled only while uiThreadProps is null; drained once and cleared when the props arrive.
     */
    private final Collection<Runnable> onThreadPropsLoadedHandlers = new ArrayList<>();

    /**
     * A single permit, shared by readInfoFile and every WritePropertiesTask, so a read never sees
     * a file half-written by a concurrent store.
     */
    private final Semaphore propsSemaphore = new Semaphore(1);

    private final File infoFile;
    private final AppData appData;

    @Inject
    public UiThreadProps(SelfTest selfTest, AppData appData) {
        this.appData = appData;
        infoFile = getInfoFile(appData.filesRoot);

        new PropsInitTask(appData, appData.appVersion, selfTest, new Consumer<Properties>() {
            @Override
            public void accept(Properties props) {
                // At this point uiThreadProps is still null, so this call only queues a handler.
                // That handler runs in the loop below, after the props are installed, and then
                // writes the file with the new id.
                if (props.get(PROP_INSTANCE_ID) == null) {
                    setUiThreadProperty(PROP_INSTANCE_ID, UUID.randomUUID().toString());
                }

                uiThreadProps = props;
                for (final Runnable onThreadPropsLoadedHandler : onThreadPropsLoadedHandlers) {
                    onThreadPropsLoadedHandler.run();
                }
                // Cleared so that no handler runs twice; from now on addOnUiPropsReadyHandler runs
                // handlers at once, because uiThreadProps is set.
                onThreadPropsLoadedHandlers.clear();

            }
        }, propsSemaphore).execute();
    }

    /**
     * Returns null both before loading and for a missing key.
     */
    public String getUiThreadProperty(String name) {
        if (uiThreadProps == null) {
            return null;
        }

        return uiThreadProps.getProperty(name);
    }

    /**
     * The default covers both cases where the one-argument getter returns null.
     */
    public String getUiThreadProperty(String name, String def) {
        final String uiThreadProperty = getUiThreadProperty(name);
        return uiThreadProperty == null ? def : uiThreadProperty;
    }

    /**
     * Before loading, the whole call is replayed later with the same name and value. Otherwise the
     * value is applied to the live set, and a full snapshot is written.
     */
    public void setUiThreadProperty(final String name, final String value) {
        if (uiThreadProps == null) {
            addOnUiPropsReadyHandler(new Runnable() {
                @Override
                public void run() {
                    setUiThreadProperty(name, value);
                }
            });

            return;
        }

        uiThreadProps.setProperty(name, value);

        //cloning for background thread
        final Properties uiThreadPropsClone = new Properties(uiThreadProps);
        // new Properties(defaults) only links the source as defaults, and store() writes just the
        // object's own entries, so each entry is copied in. The copy also keeps the background
        // write from iterating the live set while the UI changes it.
        for (Map.Entry<Object, Object> entry : uiThreadProps.entrySet()) {
            uiThreadPropsClone.put(entry.getKey(), entry.getValue());
        }

        // Every write stores the complete snapshot, so whichever write runs replaces the file with
        // a whole set rather than a single change.
        new WritePropertiesTask(appData, uiThreadPropsClone, propsSemaphore, infoFile).execute();
    }

    /**
     * Runs the handler inline when props are loaded, otherwise queues it for the load callback.
     */
    public void addOnUiPropsReadyHandler(Runnable handler) {
        if (uiThreadProps != null) {
            handler.run();
        } else {
            onThreadPropsLoadedHandlers.add(handler);
        }
    }

    /**
     * Must be called after loading, because it writes into uiThreadProps directly. Entries whose
     * key or value is not a String are logged and skipped, while the rest are still merged.
     */
    void replaceProperties(Properties newProps) {
        for (Map.Entry<Object, Object> entry : newProps.entrySet()) {
            try {
                uiThreadProps.setProperty((String) entry.getKey(), (String) entry.getValue());
            } catch (ClassCastException e) {
                log.error("Failed to import property", e);
            }
        }

        new WritePropertiesTask(appData, uiThreadProps, propsSemaphore, infoFile).execute();
    }

    private static File getInfoFile(File filesRoot) {
        return new File(filesRoot, FILE_NOTEPAD_INFO_DAT);
    }

    /**
     * Runs the file read and first-run setup off the UI thread and reports back through propsReady
     * in onPostExecute.
     */
    private static class PropsInitTask extends AsyncTask<Void, Void, Properties> {
        private final SelfTest selfTest;
        private final Consumer<Properties> propsReady;
        private final Semaphore propsSemaphore;
        private final String versionName;
        private final AppData appData;

        private PropsInitTask(AppData appData, String versionName, SelfTest selfTest, Consumer<Properties> propsReady, Semaphore propsSemaphore) {
            // Falls back to "1.0" when the app has no version name, so the initial-version
            // property is never null.
            this.versionName = versionName != null ? versionName : "1.0";
            this.appData = appData;
            this.selfTest = selfTest;
            this.propsReady = propsReady;
            this.propsSemaphore = propsSemaphore;
        }

        @Override
        protected Properties doInBackground(Void... voids) {
            // readProps returns null when filesRoot is missing, the first-run write fails, or the
            // file cannot be read.
            Properties props = readProps();

            // Fresh props record the current version and the install time in milliseconds.
            if (props == null) {
                props = new Properties();
                props.setProperty(PROP_INITIAL_VERSION, versionName);
                props.setProperty(PROP_INSTALL_DATE, Long.toString(System.currentTimeMillis()));
            } else if (!props.containsKey(PROP_INITIAL_VERSION)) {
                props.put(PROP_INITIAL_VERSION, versionName);
                props.put(PROP_INSTALL_DATE, Long.toString(System.currentTimeMillis()));
            }

            // The self-test runs on every start, and if it throws IOException, false is recorded.
            try {
                props.setProperty(PROP_SELF_TEST, Boolean.toString(selfTest.getSelfTestResult()));
            } catch (IOException e) {
                log.error("Failed to do self test", e);
                props.setProperty(PROP_SELF_TEST, Boolean.toString(false));
            }

            return props;
        }

        private Properties readProps() {
            if (!appData.filesRoot.exists()) {
                return null;
            }
            // First run: the file is created with version, install time and instance id. Because
            // the id is set here, the constructor's callback finds it and does not make a second
            // one.
            if (!getInfoFile(appData.filesRoot).exists()) {

                final Properties props = new Properties();
                props.put(PROP_INITIAL_VERSION, versionName);
                props.put(PROP_INSTALL_DATE, Long.toString(System.currentTimeMillis()));
                props.put(PROP_INSTANCE_ID, UUID.randomUUID().toString());

                OutputStream os = null;
                try {
                    os = new BufferedOutputStream(new FileOutputStream(getInfoFile(appData.filesRoot)));
                    // This branch checks appData.appVersion itself, not the defaulted versionName.
                    if (appData.appVersion.startsWith("1")) {
                        props.store(os, NOTEPAD_CONFIGURATION_1);
                    } else {
                        props.store(os, NOTEPAD_CONFIGURATION_2);
                    }
                } catch (IOException e) {
                    log.error("Failed to write properties file", e);
                    // On failure doInBackground builds fresh props without an instance id, and the
                    // constructor's callback then adds one.
                    return null;
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Exception closeException) {
                            //ignore
                        }
                    }
                }

                return props;
            }

            return readInfoFile();
        }

        @Override
        protected void onPostExecute(Properties props) {
            propsReady.accept(props);
        }

        private Properties readInfoFile() {
            try {
                propsSemaphore.acquire();
            } catch (InterruptedException e) {
                // Interruption yields empty props rather than null, so doInBackground takes its
                // second branch and stamps the initial version into them.
                return new Properties();
            }

            try {
                final Properties props = new Properties();
                InputStream is = null;

                try {
                    is = new BufferedInputStream(new FileInputStream(getInfoFile(appData.filesRoot)));
                    props.load(is);
                    return props;
                } catch (Exception e) {
                    // Any load error gives null, which doInBackground treats like a missing file
                    // and answers with fresh props.
                    return null;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception closeException) {
                            //ignore
                        }
                    }
                }
            } finally {
                propsSemaphore.release();
            }
        }
    }

    /**
     * Writes one props snapshot to infoFile under the shared semaphore.
     */
    private static class WritePropertiesTask extends AsyncTask<Void, Void, Void> {

        private final Properties props;
        private final Semaphore propsSemaphore;
        private final File infoFile;
        private final AppData appData;

        private WritePropertiesTask(AppData appData, Properties props, Semaphore propsSemaphore, File infoFile) {
            this.appData = appData;
            this.props = props;
            this.propsSemaphore = propsSemaphore;
            this.infoFile = infoFile;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                propsSemaphore.acquire();
            } catch (InterruptedException e) {
                // When interrupted, the write is skipped and the file keeps its previous contents.
                return null;
            }

            try {
                OutputStream os = null;
                try {
                    // FileOutputStream truncates the file, so afterwards it holds exactly the
                    // entries of props.
                    os = new BufferedOutputStream(new FileOutputStream(infoFile));
                    if (appData.appVersion.startsWith("1")) {
                        props.store(os, NOTEPAD_CONFIGURATION_1);
                    } else {
                        props.store(os, NOTEPAD_CONFIGURATION_2);
                    }
                } catch (Exception e) {
                    // Errors are only logged; the in-memory props keep the new values.
                    log.error("Failed to write properties file", e);
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Exception closeException) {
                            //ignore
                        }
                    }
                }
            } finally {
                propsSemaphore.release();
            }

            return null;
        }
    }
}
