/*
 * Checked exception for an invalid state that carries only a message string.
 */
package de.obbezo.basket.exception;

public final class InvalidStateException extends Exception {

    public InvalidStateException(String message) {

        super(message);
    }
}
