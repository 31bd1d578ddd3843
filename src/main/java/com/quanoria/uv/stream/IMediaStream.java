/*
 * Source of media that hands audio, video and notification data to an IListener through retrieve,
 * and frees its resources on release.
 */
package com.quanoria.uv.stream;

public interface IMediaStream {

    /**
     * No-op implementation, so a listener can override only the callbacks it needs.
     */
    public static class ListenerAdapter implements IMediaStream.IListener {

        public ListenerAdapter() {
            super();
        }

        @Override
        public void onAudioData(final MediaData data) {
        }

        @Override
        public void onVideoData(final MediaData data) {
        }

        @Override
        public void onNotify(final Object object) {
        }

        @Override
        public void onEnd(final long duration) {
        }

        @Override
        public void onException(final long duration, final Exception e) {
        }

        @Override
        public void onTimeout(final long duration, final long timeout) {
        }

        @Override
        public void release() {
        }
    }

    /**
     * Adds end, exception and timeout events to the acceptor callbacks; each carries a duration,
     * and the timeout event also carries the timeout value.
     */
    public static interface IListener extends IMediaStreamAcceptor {

        void onAudioData(MediaData data);

        void onVideoData(MediaData data);

        void onNotify(Object object);

        void onEnd(long duration);

        void onException(long duration, Exception e);

        void onTimeout(long duration, long timeout);
    }

    Object getSource();

    boolean retrieve(IListener listener);

    /**
     * Frees all resources.
     */
    void release();
}
