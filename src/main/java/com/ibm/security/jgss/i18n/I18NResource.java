package com.ibm.security.jgss.i18n;

/**
 * A source of translated messages, looked up by message id.
 */
public interface I18NResource {

    /**
     * Returns the message for the id.
     */
    String getString(String id);

    /**
     * Returns the message for the id with the arguments put in its
     * {0}, {1}, ... places.
     */
    String getFormattedString(String id, Object[] args);
}
