/*
 * Restorer2 under its own injectable singleton type; it only forwards the constructor arguments.
 */
package org.belremex.notepad_shared.storage;

import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

@Singleton
public class Restorer3 extends Restorer2 {

    @Inject
    public Restorer3(PageStorage pageStorage, AppData appData, UiThreadProps uiThreadProps) {
        super(pageStorage, appData, uiThreadProps);
    }
}
