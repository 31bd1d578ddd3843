/*
 * Base video that does nothing: every callback is a no-op, and buffer length, bytes loaded and
 * total, fps, live delay and time all report zero. Subclasses override only what they handle, as
 * FlvVideo does for media, FLV and script data, and inherit zeros and no-ops for the rest.
 */
package com.quanoria.uv.client.video;

import com.quanoria.uv.client.IVideo;
import com.quanoria.uv.stream.MediaData;

public abstract class AbstractVideo implements IVideo {
    public AbstractVideo() {
    }




    @Override
    public double bufferLength() {
        return 0d;
    }

    @Override
    public long bytesLoaded() {
        return 0L;
    }

    @Override
    public long bytesTotal() {
        return 0L;
    }

    @Override
    public void clear() {
    }

    @Override
    public void clearPlayBuffer() {
    }

    @Override
    public double fps() {
        return 0d;
    }

    @Override
    public double liveDelay() {
        return 0d;
    }

    /**
     * Media that reaches a video which does not override these callbacks is silently dropped.
     */
    @Override
    public void onAudioData(final MediaData audio) {
    }

    @Override
    public void onVideoData(final MediaData video) {
    }

    @Override
    public void onFlvData(final MediaData flv) {
    }

    @Override
    public void onCuePoint(final Object data) {
    }

    @Override
    public void onMetaData(final Object data) {
    }

    @Override
    public void onSetDataFrame(final String name, final Object value) {
    }

    @Override
    public void reset() {
    }

    @Override
    public double time() {
        return 0d;
    }
}
