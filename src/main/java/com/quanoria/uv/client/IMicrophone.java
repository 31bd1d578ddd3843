/*
 * Declares an audio source that hands each MediaData to registered listeners. ListenerAdapter's
 * empty callback lets a caller subclass it without writing a stub.
 */
package com.quanoria.uv.client;

import com.quanoria.uv.stream.MediaData;

public interface IMicrophone {

    public static interface IListener {

        void onAudioData(MediaData md);
        
    }

    public static class ListenerAdapter implements IListener {

        /**
         * {@inheritDoc}
         * 
         * The default implementation is empty.
         */
        @Override
        public void onAudioData(final MediaData md) {
        }

    }

    public void addListener(final IListener listener);

    public void removeListener(final IListener listener);

}
