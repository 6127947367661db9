/*
 * Unchecked player exception that carries only a message, so callers need not declare it.
 */
package com.lanlaza.nexplayerengine;

public class NexPlayerException extends RuntimeException {

    /**
     * NexPlayerException(String message)
     * 
     * constructor
     * 
     */
    public NexPlayerException(String message) {
        super(message);
    }

}
