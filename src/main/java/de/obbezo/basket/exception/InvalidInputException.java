/*
 * Checked exception for invalid input that carries only a message string.
 */
package de.obbezo.basket.exception;

public final class InvalidInputException extends Exception {

    public InvalidInputException(String message) {

        super(message);
    }
}
