package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages from a resource bundle of this package. An id that the bundle
 * has no entry for comes back as itself.
 */
public class PropertyResource implements I18NResource {

    private static final PropertyResource general =
        new PropertyResource("com.ibm.security.jgss.i18n.general");
    private static final PropertyResource exception =
        new PropertyResource("com.ibm.security.jgss.i18n.exception");

    private final ResourceBundle bundle;

    private PropertyResource(String bundleName) {
        bundle = ResourceBundle.getBundle(bundleName);
    }

    /**
     * Returns the resource of general messages.
     */
    public static PropertyResource getGeneralInstance() {
        return general;
    }

    /**
     * Returns the resource of exception messages.
     */
    public static PropertyResource getExceptionInstance() {
        return exception;
    }

    @Override
    public String getString(String id) {
        try {
            return bundle.getString(id);
        } catch (MissingResourceException e) {
            return id;
        }
    }

    @Override
    public String getFormattedString(String id, Object[] args) {
        return MessageFormat.format(getString(id), args);
    }
}
