/*
 * Checked exception for database failures that holds its own changeable message in place of the
 * message Throwable keeps.
 */
package net.brirozo.bpm.database;

public class DatabaseException extends Exception {
    private static final long serialVersionUID = -8237106036840341069L;

    private String Msg;

    public DatabaseException(String msg) {
        Msg = msg;
    }

    public DatabaseException(Exception e) {
        super(e);
    }

    public void setMessage(String Msg) {
        this.Msg = Msg;
    }

    /**
     * Overrides Throwable's message, so an instance built from a cause returns null here until
     * setMessage is called.
     */
    public String getMessage() {
        return Msg;
    }
}
