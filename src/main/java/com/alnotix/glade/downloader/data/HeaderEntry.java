/*
 * A single header name/value pair whose name must not be null when constructed. Equality ignores
 * case in the name but compares the value exactly, and hashing lowercases both so equal entries
 * hash alike.
 */
package com.alnotix.glade.downloader.data;

import com.google.common.base.Objects;

public class HeaderEntry implements Cloneable {

    private String key;
    private String value;

    public HeaderEntry(String key, String value) {
        if (key == null)
            throw new IllegalArgumentException("The Key can't be null");
        this.key = key;
        this.value = value;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy is shallow, but both fields are immutable strings, so it is independent of the
        // original.
        return super.clone();
    }

    @Override
    public boolean equals(Object entry) {
        // Each part adds one match when it agrees: the key ignoring case, and the value exactly,
        // where null matches only null. "Accept: x" equals "accept: x" but not "accept: X".
        int match = 0;
        if (entry instanceof HeaderEntry) {
            if (this.key.equalsIgnoreCase(((HeaderEntry) entry).getKey()))
                ++match;
            if (this.value != null) {
                if (this.value.equals(((HeaderEntry) entry).getValue()))
                    ++match;
            } else if (((HeaderEntry) entry).getValue() == null)
                ++match;
        }
        if (match == 2) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.key.toLowerCase(), this.value == null ? null : this.value.toLowerCase());
    }

    @Override
    public String toString() {
        return (this.key + ": " + this.value);
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Unlike the constructor, this accepts null; equals and hashCode then throw
     * NullPointerException.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
