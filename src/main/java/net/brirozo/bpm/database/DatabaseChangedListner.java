package net.brirozo.bpm.database;

public interface DatabaseChangedListner {
    /**
     * Called when the database configuration has changed.
     */
    public void changedNotify();
}
