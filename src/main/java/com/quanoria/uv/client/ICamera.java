/*
 * Declares a video source that hands each MediaData to registered listeners, with one callback for
 * video data and one for FLV data. ListenerAdapter leaves both empty, so a subclass overrides only
 * the callback it needs.
 */
package com.quanoria.uv.client;

import com.quanoria.uv.stream.MediaData;

public interface ICamera {

    public static interface IListener {

        void onVideoData(final MediaData md);

        void onFlvData(final MediaData md);

    }

    public static class ListenerAdapter implements IListener {

        /**
         * {@inheritDoc}
         * 
         * The default implementation is empty.
         */
        @Override
        public void onVideoData(final MediaData md) {
        }

        /**
         * {@inheritDoc}
         * 
         * The default implementation is empty.
         */
        @Override
        public void onFlvData(final MediaData md) {
        }

    }

    public void addListener(final IListener listener);

    public void removeListener(final IListener listener);

}
