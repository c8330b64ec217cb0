// Stand-in written for this project: replaces the Connect SDK's ServiceCommandError. For an HTTP
// error the message is its status text, e.g. "Internal Server Error".
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {

    public ServiceCommandError(String message) {
        super(message);
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
