/*
 * Wraps one setting's text value and parses it on demand as a boolean or a long.
 */
package com.ralvotec.settings.model;

/**
 * One setting's value, as text.
 */
public class Setting {
    private final String value;

    public Setting(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean boolValue() {
        return Boolean.parseBoolean(value);
    }

    public long getLongValue() {
        // Trims first, so " 300000 " parses as 300000. A null or non-numeric value throws.
        return Long.parseLong(value.trim());
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
