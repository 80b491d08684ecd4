/*
 * Checked exception carrying only a message, with no extra state.
 */
package hu.beldatia.common.exceptions;

public class UnsuccessfulCallbackException extends Exception {
    public UnsuccessfulCallbackException(String msg) {
        super(msg);
    }
}
