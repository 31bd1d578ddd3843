package com.quanoria.uv.client;

import com.quanoria.uv.stream.MediaData;

/**
 * Receives the media and data of a played stream and reports playback figures.
 */
public interface IVideo {

    /**
     * Seconds, since RtmpClientStream.bufferLength returns it unchanged.
     */
    public double bufferLength();

    public long bytesLoaded();

    public long bytesTotal();

    public void clear();

    public void clearPlayBuffer();

    public double fps();

    public double liveDelay();

    public void onAudioData(final MediaData audio);

    public void onVideoData(final MediaData video);

    /**
     * Aggregate data: packed FLV tags.
     */
    public void onFlvData(final MediaData flv);

    public void onCuePoint(final Object data);

    public void onMetaData(final Object data);

    /**
     * value is the info map of the stream's invoke.
     */
    public void onSetDataFrame(final String name, final Object value);

    public void reset();

    /**
     * Seconds, like the publishing branch of RtmpClientStream.time.
     */
    public double time();

}
