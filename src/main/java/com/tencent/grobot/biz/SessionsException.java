package com.tencent.grobot.biz;

/**
 * Params that can't be read as a session.
 */
public class SessionsException extends Exception {
    public SessionsException(String message, Throwable cause) {
        super(message, cause);
    }
}
