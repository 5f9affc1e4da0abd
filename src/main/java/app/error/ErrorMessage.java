/*
 * A checked exception that carries only a message string.
 */
package app.error;

public class ErrorMessage extends Exception {
    public ErrorMessage(String message) {
        super(message);
    }
}
