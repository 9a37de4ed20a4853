/*
 * Registers SimpleNotepadStorageDecorator in DIRegistry, with the given context, as the singleton
 * to use wherever a StorageDecorator is requested.
 */
package org.belremex.simplenotepad.android;

import android.content.Context;

import org.belremex.notepad_shared.AbstractDIInit;
import org.belremex.notepad_shared.api.StorageDecorator;
import org.belremex.notepad_shared.di.DIRegistry;

public class SimpleNotepadDIInit extends AbstractDIInit {
    @Override
    public void initializeSingletons(Context context) {
        DIRegistry.singleton(context, StorageDecorator.class, SimpleNotepadStorageDecorator.class);
    }
}
