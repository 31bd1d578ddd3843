/*
 * Base for cameras: keeps a set of listeners and hands each video payload to all of them through
 * fireOnVideoData. Because the set is copy-on-write, a listener added or removed during delivery
 * does not disturb a loop already running. A listener added twice is held once.
 */
package com.quanoria.uv.client.camera;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.stream.MediaData;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Abstract video camera.
 */
public abstract class AbstractCamera implements ICamera {
    private       Collection<IListener> listeners = new CopyOnWriteArraySet<IListener>();




    /**
     * Constructor.
     */
    public AbstractCamera() {
    }




    @Override
    public void addListener(final IListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(final IListener listener) {
        this.listeners.remove(listener);
    }

    public final void fireOnVideoData(final MediaData mediaData) {
        for (final ICamera.IListener listener : this.listeners) {
            listener.onVideoData(mediaData);
        }
    }
}
