/*
 * Drives one RTMP stream on a NetConnection: every command, including play, publish, pause, seek
 * and close, is sent through the package-level connection API taken from that NetConnection. A
 * single Handler object is registered with the connection as the stream's event handler and with
 * the attached camera and microphone as their listener. Device media therefore flows to the send
 * methods, and server events flow to the listeners and the IVideo. When playing, the playback
 * figures come from the IVideo; when publishing, time and getInfo come from totals the Handler
 * keeps for the media it sends.
 */
package com.quanoria.uv.client.connection;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.client.INetConnection;
import com.quanoria.uv.client.IVideo;
import com.quanoria.uv.stream.MediaData;

import java.util.Map;

/**
 * INetStream over an RTMP connection: created on a NetConnection, it asks the server for a stream.
 */
public class RtmpClientStream extends NetStreamBase
{

    // -----------------------------------------------------------------------
    //
    // Private variables
    //
    // -----------------------------------------------------------------------

    private final NetConnectionApi connection;

    /**
     * One instance serves as stream handler, camera listener and microphone listener; as a field
     * initializer it exists before the constructor registers it.
     */
    private final Handler handler = new Handler();

    private ICamera camera = null;
    private IMicrophone microphone = null;
    private IVideo video = null;

    /**
     * Tracked locally only for togglePause; the server's own state is not read back.
     */
    private boolean paused = false;

    /**
     * Totals of the media sent: durations in milliseconds, sizes in bytes.
     */
    private long audioDuration, audioFrames, audioSize, videoDuration, videoFrames, videoSize;

    // -----------------------------------------------------------------------
    //
    // Public constructors
    //
    // -----------------------------------------------------------------------

    public RtmpClientStream(INetConnection connection)
    {
        // The cast requires a NetConnection; any other INetConnection fails with
        // ClassCastException.
        this.connection = ((NetConnection) connection).getClientConnection();
        // The server stream is requested at construction, before play or publish can be called.
        this.connection.createStream(connection, this, this.handler);
    }

    // -----------------------------------------------------------------------
    //
    // Public instance methods
    //
    // -----------------------------------------------------------------------

    public void publish(String name, String type)
    {
        this.connection.publish(this, name, type);
    }

    public void play(IVideo video, Object... arguments)
    {
        // Stored first so that events arriving for the play can reach the video and the playback
        // getters switch to it.
        this.video = video;
        this.connection.play(this, video, arguments);
    }

    /**
     * Sends the camera's media on this stream; null detaches it.
     */
    public void attachCamera(ICamera camera, int snapshotMilliseconds)
    {
        if (this.camera != null)
        {
            // Detaching the old camera first stops its media from reaching this stream; attaching
            // the same camera again removes and then re-adds the listener.
            this.camera.removeListener(this.handler);
        }
        this.camera = camera;
        if (camera != null)
        {
            camera.addListener(this.handler);
        }
    }

    /**
     * Sends the microphone's audio on this stream; null detaches it.
     */
    public void attachAudio(IMicrophone microphone)
    {
        if (this.microphone != null)
        {
            this.microphone.removeListener(this.handler);
        }
        this.microphone = microphone;
        if (microphone != null)
        {
            microphone.addListener(this.handler);
        }
    }

    public void pause()
    {
        this.paused = true;
        this.connection.pause(this);
    }

    public void resume()
    {
        this.paused = false;
        this.connection.resume(this);
    }

    public void togglePause()
    {
        if (this.paused)
        {
            this.resume();
        }
        else
        {
            this.pause();
        }
    }

    /**
     * offset in seconds.
     */
    public void seek(double offset)
    {
        // Converts seconds to milliseconds: 2.5 becomes 2500.0.
        this.connection.seek(this, offset * 1000);
    }

    public void receiveAudio(boolean flag)
    {
        this.connection.receiveAudio(this, flag);
    }

    public void receiveVideo(boolean flag)
    {
        this.connection.receiveVideo(this, flag);
    }

    public void send(String handler, Object... arguments)
    {
        this.connection.invokeStream(this, handler, arguments);
    }

    @Override
    public void close()
    {
        // The devices are detached first so no media is sent on a stream that is being closed.
        this.attachCamera(null, -1);
        this.attachAudio(null);
        // The closing status reaches the listeners before they are dropped.
        this.connection.closeStream(this);
        super.close();
    }

    /**
     * Seconds of media buffered: received when playing, waiting to be sent when publishing.
     */
    public double bufferLength()
    {
        return (this.video != null) ? this.video.bufferLength() : this.connection.getVideoBytes(this) / 1000.0;
    }

    /**
     * Bytes waiting to be sent.
     */
    public int bufferSize()
    {
        return this.connection.getFlvBytes(this);
    }

    /**
     * Drops the media waiting to be sent and returns its duration in milliseconds.
     */
    public int clearBuffer()
    {
        return this.connection.getAudioBytes(this);
    }

    public long bytesLoaded()
    {
        return (this.video != null) ? this.video.bytesLoaded() : 0;
    }

    public long bytesTotal()
    {
        return (this.video != null) ? this.video.bytesTotal() : 0;
    }

    public double currentFPS()
    {
        return (this.video != null) ? this.video.fps() : 0;
    }

    public double liveDelay()
    {
        return (this.video != null) ? this.video.liveDelay() : 0;
    }

    public double time()
    {
        // Publishing time is the longer of the two sent durations: 3000 ms of audio and 2960 ms of
        // video give 3.0 seconds.
        return (this.video != null) ? this.video.time() : Math.max(this.audioDuration, this.videoDuration) / 1000.0;
    }

    public Info getInfo()
    {
        // A snapshot of the totals at the time of this call.
        return new Info(this.audioDuration, this.audioFrames, this.audioSize, this.videoDuration, this.videoFrames, this.videoSize);
    }

    public ICamera getCamera()
    {
        return this.camera;
    }

    public IMicrophone getMicrophone()
    {
        return this.microphone;
    }

    public IVideo getVideo()
    {
        return this.video;
    }

    // -----------------------------------------------------------------------
    //
    // Inner classes
    //
    // -----------------------------------------------------------------------

    /**
     * Sends the attached devices' media and relays the stream's events to the listeners and the
     * video.
     */
    private final class Handler extends NetConnectionApi.NullStreamHandler implements ICamera.IListener, IMicrophone.IListener
    {
        public void onVideoData(MediaData md)
        {
            videoFrames++;
            videoSize += md.size();
            // An absolute timestamp replaces the total, clamped at 0; a relative one adds rtime,
            // with negative values counting as 0: a total of 1000 with rtime 40 becomes 1040.
            videoDuration = md.hasAbsoluteTimestamp() ? Math.max(md.timestamp, 0) : videoDuration + Math.max(md.rtime, 0);
            connection.sendVideo(RtmpClientStream.this, md);
        }

        public void onFlvData(MediaData md)
        {
            // Aggregate FLV data is sent without updating the totals.
            connection.sendFlv(RtmpClientStream.this, md);
        }

        public void onAudioData(MediaData md)
        {
            audioFrames++;
            audioSize += md.size();
            audioDuration = md.hasAbsoluteTimestamp() ? Math.max(md.timestamp, 0) : audioDuration + Math.max(md.rtime, 0);
            connection.sendAudio(RtmpClientStream.this, md);
        }

        @Override
        public void onStatus(Map<String, Object> info)
        {
            notifyNetStatus(info);
        }

        @Override
        public void onMetaData(Map<String, Object> info)
        {
            if (video != null)
            {
                // The video receives metadata and cue points before the stream listeners do.
                video.onMetaData(info);
            }
            notifyMetaData(info);
        }

        @Override
        public void onCuePoint(Map<String, Object> info)
        {
            if (video != null)
            {
                video.onCuePoint(info);
            }
            notifyCuePoint(info);
        }

        @Override
        public void onPlayStatus(Map<String, Object> info)
        {
            notifyPlayStatus(info);
        }

        @Override
        public void onInvoke(String name, Map<String, Object> info)
        {
            // Invoked data frames go only to the video; listeners are not told, and without a
            // video the frames are dropped.
            if (video != null)
            {
                video.onSetDataFrame(name, info);
            }
        }

        @Override
        public void onError(String message)
        {
            notifyIOError(message);
        }

        @Override
        public void onAsyncError(String message, Exception error)
        {
            notifyAsyncError(message, error);
        }
    }

}
