// Stand-in written for this project: replaces the Connect SDK's ServiceCommandError. For an HTTP
// error the code is the status and the message its status text, e.g. "Internal Server Error".
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {
    private final int code;

    public ServiceCommandError(int code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
