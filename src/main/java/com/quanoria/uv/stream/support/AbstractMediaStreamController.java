package com.quanoria.uv.stream.support;

import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.IMediaStreamController;
import com.quanoria.uv.stream.MediaData;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implements {@link IMediaStreamController} interface.
 */
public abstract class AbstractMediaStreamController
    implements IMediaStreamController {

    /**
     * A copy-on-write set lets listeners be added or removed while events are being fired, and
     * ignores duplicates.
     */
    private Collection<IListener> listeners =
        new CopyOnWriteArraySet<IListener>();

    /**
     * Implement {@link IMediaStreamController} interface method.
     */
    @Override
    public void play(IMediaStream source, long position) {
        // Does nothing by default
    }

    /**
     * Implement {@link IMediaStreamController} interface method.
     */
    @Override
    public void release() {
        // Removes all listeners, so no event fired after this reaches them.
        this.listeners.clear();
    }

    /**
     * Implement {@link IMediaStreamController} interface method.
     */
    @Override
    public void addListener(IListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Implement {@link IMediaStreamController} interface method.
     */
    @Override
    public void removeListener(IListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Fires {@link IListener#onStart()}.
     *
     * @param rtime
     *            relative time
     * @param source
     *            source of stream to play
     */
    protected final void fireOnStart(long rtime, IMediaStream source) {
        for (IListener listener : this.listeners) {
            listener.onStart(rtime, source);
        }
    }

    /**
     * Fires {@link IListener#onAudioData()}.
     *
     * @param rtime
     *            relative time
     * @param audioData
     *            non-<code>null</code> audio data
     */
    protected final void fireOnAudioData(long rtime, MediaData audioData) {
        for (IListener listener : this.listeners) {
            listener.onAudioData(rtime, audioData);
        }
    }

    /**
     * Fires {@link IListener#onVideoData()}.
     *
     * @param rtime
     *            relative time
     * @param videoData
     *            non-<code>null</code> video data
     */
    protected final void fireOnVideoData(long rtime, MediaData videoData) {
        for (IListener listener : this.listeners) {
            listener.onVideoData(rtime, videoData);
        }
    }

    /**
     * Fires {@link IListener#onNotify()}.
     *
     * @param rtime
     *            relative time
     * @param notification
     *            non-<code>null</code> notification
     */
    protected final void fireOnNotify(long rtime, Object notification) {
        for (IListener listener : this.listeners) {
            listener.onNotify(rtime, notification);
        }
    }

    /**
     * Fires {@link IListener#onTimeout()}.
     *
     * @param rtime
     *            relative time
     * @param source
     *            source of stream to play
     * @param timestamp
     *            timestamp
     */
    protected final void fireOnTimeout(final long          rtime,
                                       final IMediaStream  source,
                                       final long          timestamp) {
        for (IListener listener : this.listeners) {
            listener.onTimeout(rtime, source, timestamp);
        }
    }

    /**
     * Fires {@link IListener#onException()}.
     *
     * @param rtime
     *            relative time
     * @param source
     *            source of stream to play
     * @param e
     *            {@link Exception} object
     */
    protected final void fireOnException(final long          rtime,
                                         final IMediaStream  source,
                                         final Exception     e) {
        for (IListener listener : this.listeners) {
            listener.onException(rtime, source, e);
        }
    }

    /**
     * Fires {@link IListener#onStop()}.
     *
     * @param rtime
     *            relative time
     * @param source
     *            source of stream to play
     */
    protected final void fireOnStop(long rtime, IMediaStream source) {
        for (IListener listener : this.listeners) {
            listener.onStop(rtime, source);
        }
    }

    /**
     * Fires {@link IListener#onRelease()}.
     *
     * @param rtime
     *            relative time
     */
    protected final void fireOnRelease(long rtime) {
        for (IListener listener : this.listeners) {
            listener.onRelease(rtime);
        }
    }
}
