/*
 * Checked exception with a message, raised when a connection attempt fails.
 */
package common;

public class ConnectException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectException(String msg){
        super(msg);
    }
}
