/*
 * Named string properties that can be read, with an overload taking a default, and written.
 */
package org.belremex.notepad_shared.storage;

public interface PropStore {

    String getUiThreadProperty(String propertyName);

    String getUiThreadProperty(String propertyName, String defaultValue);

    void setUiThreadProperty(String propertyName, String propertyValue);
}
