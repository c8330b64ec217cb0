// Stand-in written for this project: replaces the Connect SDK's MediaControl capability.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface MediaControl {
    void play(ResponseListener<Object> listener);

    void pause(ResponseListener<Object> listener);

    void stop(ResponseListener<Object> listener);

    void seek(long positionMs, ResponseListener<Object> listener);

    void getPosition(PositionListener listener);

    interface PositionListener extends ResponseListener<Long> {
    }
}
