/*
 * Checked exception that carries a publish result message.
 */
package com.syvifen.data;

public class PublishResultException extends Exception {

    public PublishResultException(String message) {
        super(message);
    }
}
