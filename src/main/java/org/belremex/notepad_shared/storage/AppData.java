package org.belremex.notepad_shared.storage;

import org.belremex.notepad_shared.di.Singleton;

import java.io.File;

import org.belremex.notepad_shared.api.Utils;

@Singleton
public class AppData {

    /**
     * A leading "1" in appVersion selects the backup file extension and the version flag written
     * into backups. An unknown (null) version is recorded as "1.0".
     */
    final File filesRoot;
    final String appVersion;

    public AppData(File filesRoot, String appVersion) {
        this.filesRoot = filesRoot;
        this.appVersion = appVersion != null ? appVersion : "1.0";
    }

    @Override
    public String toString() {
        return Utils.format("Files root: {}\nAppVersion: {}\n", filesRoot.getAbsolutePath(), appVersion);
    }
}
