/*
 * Casts a local media file to a Connect SDK device and then controls its playback. start stores
 * its arguments, builds a MediaInfo from the percent-encoded path and, by MIME type, calls
 * displayImage for images or playMedia for video and audio, with mLaunchListener handling every
 * result. On success the listener hands the launch session and media control to the GalleryCast
 * context and keeps them too, so stop, resumeVideo and rewindVideo only act after a successful
 * launch. pauseVideo, forwardVideo and stopStreaming use a MediaControl passed in by the caller
 * instead. On an "Internal Server Error" the listener relaunches once with the stored arguments.
 */
package com.obvorix.dlnaupnp.utilities;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.obvorix.dlnaupnp.GalleryCast;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;

public class PlayMediaFiles {
    private MediaControl mMediaControl;
    private LaunchSession mLaunchSession;
    private ConnectableDevice mConnectableDevice;
    private Context mContext;
    public static final String LOG = "PLAY_FILES";
    private MediaInfo mediaInfo;
    private String mediaPath, mTitle, mDescription, mimeType;
    /**
     * One-retry guard; each call to start clears it, so every new launch gets its own retry.
     */
    private boolean retried;


    public PlayMediaFiles() {
    }


    public void start(ConnectableDevice connectableDevice, String mediaPath, String mimeType,String mTitle, String mDescription, Context context) {
        this.mConnectableDevice = connectableDevice;
        this.mediaPath = mediaPath;
        this.mimeType = mimeType;
        this.mDescription = mDescription;
        this.mTitle = mTitle;
        this.mContext = context;
        this.retried = false;
        // A null device does nothing at all: no launch, no toast, and the listener is never
        // called.
        if (connectableDevice != null) {
            if (connectableDevice.isConnected()) {
                // The path is percent-encoded (spaces and such); the file server decodes it.
                mediaInfo = new MediaInfo.Builder(Uri.encode(mediaPath, ":/"), mimeType).setTitle(mTitle).setDescription(mDescription).build();
                // The three checks are independent; a type that matches none of the three
                // constants launches nothing.
                if (mimeType.equalsIgnoreCase(Constants.IMAGE)) {
                    connectableDevice.getMediaPlayer().displayImage(mediaInfo, mLaunchListener);
                }
                if (mimeType.equalsIgnoreCase(Constants.VIDEO)) {
                    connectableDevice.getMediaPlayer().playMedia(mediaInfo, false, mLaunchListener);
                }
                if (mimeType.equalsIgnoreCase(Constants.AUDIO)) {
                    connectableDevice.getMediaPlayer().playMedia(mediaInfo, false, mLaunchListener);
                }
            }else {
                Toast.makeText(mContext, "Device not selected", Toast.LENGTH_LONG).show();
            }
        }
    }


    public void stop(){
        // mLaunchSession is set only in onSuccess, so stop does nothing until a launch has
        // succeeded.
        if (mConnectableDevice != null && mConnectableDevice.isConnected() && mLaunchSession != null)
            mConnectableDevice.getMediaPlayer().closeMedia(mLaunchSession,null);
    }


    /**
     * Acts on the caller's control rather than the one kept from the launch.
     */
    public void pauseVideo(MediaControl mediaControl) {
        Log.d(LOG, "STREAMING_PAUSE");
        if (mConnectableDevice != null) {
            if (mConnectableDevice.isConnected()) {
                if (mediaControl != null) {
                    mediaControl.pause(null);
                }
            } else {
                Log.d(LOG, "Device not connected");
            }
        } else {
            Log.d(LOG, "Device null");
        }
    }

    public void resumeVideo(long mediaPositionMillies) {
        Log.d(LOG, "STREAMING_RESUME");
        if (mConnectableDevice != null) {
            if (mConnectableDevice.isConnected()) {
                if (mMediaControl != null) {
                    // Seek and play are sent one after the other with no listeners, so a failed
                    // seek still lets play go out.
                    mMediaControl.seek(mediaPositionMillies, null);
                    mMediaControl.play(null);
                }
            } else {
                Log.d(LOG, "Device not connected");
            }
        } else {
            Log.d(LOG, "Device null");
        }
    }

    public void forwardVideo(MediaControl mediaControl, long mediaPositionMillies) {
        Log.d(LOG, "STREAMING_RESUME");
        long newPosition = mediaPositionMillies;
        if (mConnectableDevice != null) {
            if (mConnectableDevice.isConnected()) {
                if (mediaControl != null) {
                    // FORWARD is in seconds, the position in milliseconds
                    newPosition = newPosition + Constants.FORWARD * 1000L;
                    mediaControl.seek(newPosition, new ResponseListener<Object>() {
                        @Override
                        public void onError(ServiceCommandError error) {
                            Toast.makeText(mContext,"Server error",Toast.LENGTH_LONG).show();
                            Log.d(LOG + "ERROR", error.getMessage());
                        }

                        @Override
                        public void onSuccess(Object object) {
                            Log.d(LOG, "Seek Success");
                        }
                    });
                    // Play is sent straight after seek without waiting for the seek response
                    // above.
                    mediaControl.play(null);
                } else {
                    Log.d(LOG, "media null");
                }
            } else {
                Log.d(LOG, "Device not connected");
            }
        } else {
            Log.d(LOG, "Device null");
        }
    }

    public void rewindVideo(long mediaPositionMillies) {
        Log.d(LOG, "STREAMING_RESUME");
        if (mConnectableDevice != null){
            if (mConnectableDevice.isConnected()){
                if (mMediaControl != null) {
                    // REWIND is in seconds, the position in milliseconds
                    mMediaControl.seek(Math.max(0L, mediaPositionMillies - Constants.REWIND * 1000L), null);
                    mMediaControl.play(null);
            }
            }else {
                Log.d(LOG,"Device not connected");
            }
        }else {
            Log.d(LOG,"Device null");
        }
    }

    public void stopStreaming(MediaControl mediaControl) {
            // Unlike the other controls, this does not check whether the device is connected.
            if (mediaControl != null) {
                Log.d(LOG, "STOP_STREAMING");
                mediaControl.stop(null);
            }
    }


    /**
     * Shared by all three launch calls in start, so images, video and audio all take the same
     * error and retry path.
     */
    public MediaPlayer.LaunchListener mLaunchListener = new MediaPlayer.LaunchListener() {
        @Override
        public void onError(ServiceCommandError error) {
            Log.d(LOG, "Error: " + error.getMessage());

            // Only this exact message triggers a retry: one more attempt with the same stored
            // arguments, so a launch the TV keeps refusing is not repeated without end.
            if (!retried && error.toString().equalsIgnoreCase(Constants.INTERNAL_SERVER_ERROR)) {
                // Closes the session from an earlier successful launch, if there was one, before
                // launching again.
                if (mLaunchSession != null)
                    mConnectableDevice.getMediaPlayer().closeMedia(mLaunchSession, null);
                Toast.makeText(mContext, "Internal Server Error", Toast.LENGTH_LONG).show();
                // start sets retried back to false, so it is set to true only after the call; a
                // second failure then skips this branch.
                start(mConnectableDevice, mediaPath, mimeType, mTitle, mDescription, mContext);
                retried = true;
            }
        }

        @Override
        public void onSuccess(MediaPlayer.MediaLaunchObject object) {
            Log.d(LOG, "Successfull");
            ((GalleryCast) mContext).setMediaSession(object.launchSession);
            ((GalleryCast) mContext).setMediaControl(object.mediaControl);
            mLaunchSession = ((GalleryCast) mContext).getMediaSession();
            mMediaControl = ((GalleryCast) mContext).getMediaControl();
        }
    };
}
