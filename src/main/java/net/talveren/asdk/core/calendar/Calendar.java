/*
 * Holds one device calendar's id, display name, account name and writable flag as a plain mutable
 * bean, filled through setters and read through getters with no checks or derived values.
 */
package net.talveren.asdk.core.calendar;

/**
 * One row of the device's CalendarContract.Calendars: id, display name, account name and whether
 * events may be written to it.
 */
public class Calendar {
    private long id;
    private String displayName;
    private String accountName;
    private boolean writable;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    @Override
    public String toString() {
        // Null names print as the word null.
        return "Calendar{id=" + id + ", displayName=" + displayName + ", accountName=" + accountName
                + ", writable=" + writable + "}";
    }
}
