/*
 * Base for microphones: keeps a copy-on-write set of listeners and passes each audio payload to
 * every registered one through fireOnAudioData. Here add, remove and fire are all final, so
 * subclasses can trigger delivery but cannot change how listeners are kept.
 */
package com.quanoria.uv.client.microphone;

import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.stream.MediaData;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class AbstractMicrophone implements IMicrophone {
    private Collection<IListener>   listeners = new CopyOnWriteArraySet<IListener>();




    public AbstractMicrophone() {
    }




    @Override
    public final void addListener(final IListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public final void removeListener(final IListener listener) {
        this.listeners.remove(listener);
    }

    protected final void fireOnAudioData(final MediaData mediaData) {
        for (final IMicrophone.IListener listener : this.listeners) {
            listener.onAudioData(mediaData);
        }
    }
}
