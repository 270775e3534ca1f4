/*
 * Unchecked exception with a fixed message, thrown when a key is null.
 */
package com.michaelflisar.rxbus2.exceptions;

public class RxBusKeyIsNullException extends RuntimeException {

    public RxBusKeyIsNullException() {
        super("You can't use a null key!");
    }
}
