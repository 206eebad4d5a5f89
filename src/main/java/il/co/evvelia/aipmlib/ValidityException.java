/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package il.co.evvelia.aipmlib;

public class ValidityException extends Exception
{
    public ValidityException(String msg)
    {
        super(msg);
    }

    public ValidityException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
