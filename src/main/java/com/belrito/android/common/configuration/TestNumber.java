/*
 * Pairs a test-call number with the language it is offered for; both values are fixed at
 * construction and have no setters.
 */
package com.belrito.android.common.configuration;

/**
 * A number the user can call to test the service, for the users of one language.
 */
public class TestNumber {

    private final String number;
    private final String language;

    public TestNumber(String number, String language) {
        this.number = number;
        this.language = language;
    }

    public String getNumber() {
        return number;
    }

    /** @return the language code of the locale the number serves, e.g. "en" */
    public String getLanguage() {
        return language;
    }
}
