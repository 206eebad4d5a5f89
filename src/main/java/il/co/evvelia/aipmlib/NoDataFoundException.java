/*
 * A checked exception that carries a message and, optionally, an underlying cause.
 */
package il.co.evvelia.aipmlib;

public class NoDataFoundException extends Exception {

    public NoDataFoundException(String message) {
        super(message);
    }

    public NoDataFoundException(String message, Throwable cause) {
        super(message, cause);
    }

}
