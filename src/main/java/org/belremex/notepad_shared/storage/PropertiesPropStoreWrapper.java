/*
 * Adapts a java.util.Properties object to PropStore by forwarding each call to getProperty or
 * setProperty on the instance passed in, so writes land directly in that object.
 */
package org.belremex.notepad_shared.storage;

import java.util.Properties;

public class PropertiesPropStoreWrapper implements PropStore {

    private final Properties properties;

    public PropertiesPropStoreWrapper(Properties properties) {
        this.properties = properties;
    }

    @Override
    public String getUiThreadProperty(String propertyName) {
        return properties.getProperty(propertyName);
    }

    @Override
    public String getUiThreadProperty(String propertyName, String defaultValue) {
        // Returns defaultValue when the key has no value in the Properties or its defaults.
        return properties.getProperty(propertyName, defaultValue);
    }

    @Override
    public void setUiThreadProperty(String propertyName, String propertyValue) {
        properties.setProperty(propertyName, propertyValue);
    }
}
