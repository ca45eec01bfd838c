package me.jaltarel.api.exception;

/**
 * Base exception for all ServerSwitchPro API exceptions.
 */
public class ServerSwitchProException extends Exception {
    public ServerSwitchProException(String message) {
        super(message);
    }

    public ServerSwitchProException(String message, Throwable cause) {
        super(message, cause);
    }
}
