/*
 * Enum of remotely managed settings, each with a key into PortalManagedSettings and a default kept
 * as a string. getBoolean() and getInt() read the stored value and fall back to the default when
 * it is missing or cannot be parsed.
 */
package com.zenvatix.vkkast;

public enum  PortalManagedSetting {
    DONATIONS_SETTINGS("newDonations_enabled", false);

    private String key;
    private String defaultValue;

    PortalManagedSetting(String key, boolean def) {
        this.key = key;
        this.defaultValue = def + "";
    }

    PortalManagedSetting(String key, int def) {
        this.key = key;
        this.defaultValue = def + "";
    }

    public boolean getBoolean() {
        String value = PortalManagedSettings.getInstance().getValue(key);
        if (value == null) {
            return Boolean.parseBoolean(this.defaultValue);
        } else {
            // Only the exact lowercase strings count, so a stored "TRUE" falls back to the default
            // rather than reading as true.
            if (value.equals("true")) {
                return true;
            } else if (value.equals("false")) {
                return false;
            } else {
                return Boolean.parseBoolean(this.defaultValue);
            }
        }
    }

    public int getInt() {
        String value = PortalManagedSettings.getInstance().getValue(key);
        if (value == null) {
            return Integer.parseInt(this.defaultValue);
        } else {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return Integer.parseInt(this.defaultValue);
            }
        }
    }
}
