/*
 * Implements INetStream with operations that do nothing and queries that return zero, null or a
 * new Info. The client, encoding, buffer time and listener set come from NetStreamBase, so
 * listeners can be registered, but nothing in this class notifies them.
 */
package com.quanoria.uv.client.connection;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.client.INetStream;
import com.quanoria.uv.client.IVideo;

/**
 * INetStream implementation that does nothing.
 * 
 */
public class NullNetStream extends NetStreamBase
{

    // -----------------------------------------------------------------------
    //
    // Public instance methods
    //
    // -----------------------------------------------------------------------

    @Override
    public Info getInfo()
    {
        // A new Info is built on each call, so no two callers share one.
        return new Info();
    }

    @Override
    public ICamera getCamera()
    {
        // The camera, microphone and video queries return null, so callers must check the result
        // before using it.
        return null;
    }

    @Override
    public IMicrophone getMicrophone()
    {
        return null;
    }

    @Override
    public IVideo getVideo()
    {
        return null;
    }

    @Override
    public void attachAudio(IMicrophone microphone)
    {
    }

    @Override
    public void attachCamera(ICamera camera, int snapshotMilliseconds)
    {
    }

    @Override
    public double bufferLength()
    {
        // The buffer, byte, frame rate, delay and time queries all report zero, while bufferTime
        // still returns whatever was set through NetStreamBase.
        return 0;
    }

    @Override
    public int bufferSize()
    {
        return 0;
    }

    @Override
    public long bytesLoaded()
    {
        return 0;
    }

    @Override
    public long bytesTotal()
    {
        return 0;
    }

    @Override
    public int clearBuffer()
    {
        return 0;
    }

    @Override
    public double currentFPS()
    {
        return 0;
    }

    @Override
    public double liveDelay()
    {
        return 0;
    }

    /**
     * The playback, publishing and attach calls have no effect and throw nothing.
     */
    @Override
    public void pause()
    {
    }

    @Override
    public void play(IVideo video, Object... arguments)
    {
    }

    @Override
    public void publish(String name, String type)
    {
    }

    @Override
    public void receiveAudio(boolean enabled)
    {
    }

    @Override
    public void receiveVideo(boolean enabled)
    {
    }

    @Override
    public void resume()
    {
    }

    @Override
    public void seek(double seconds)
    {
    }

    @Override
    public void send(String method, Object... arguments)
    {
    }

    public double time()
    {
        return 0;
    }

    @Override
    public void togglePause()
    {
    }

}
