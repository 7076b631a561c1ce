/*
 * Holds one tab name as read from the configuration; its place in the list, not this object, gives
 * the order.
 */
package com.belrito.android.common.configuration;

/**
 * A tab of the main screen, in the order the configuration lists the tabs.
 */
public class OrderedTab {

    private final String name;

    public OrderedTab(String name) {
        this.name = name;
    }

    /** @return contacts, call, im, history or rooms */
    public String getName() {
        return name;
    }
}
