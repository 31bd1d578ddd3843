package com.quanoria.uv.stream;

/**
 * Plays media streams and reports playback events to registered listeners.
 */
public interface IMediaStreamController {

    /**
     * No-op implementation of every controller event; subclass it and override only the events
     * needed.
     */
    public static class ListenerAdapter implements IMediaStreamController.IListener {

        public ListenerAdapter() {
            super();
        }

        @Override
        public void onStart(final long duration, final IMediaStream stream) {
        }

        @Override
        public void onAudioData(final long duration, final MediaData data) {
        }

        @Override
        public void onVideoData(final long duration, final MediaData data) {
        }

        @Override
        public void onNotify(final long duration, final Object object) {
        }

        @Override
        public void onTimeout(final long duration, final IMediaStream stream, final long timeout) {
        }

        @Override
        public void onException(final long duration, final IMediaStream stream, final Exception e) {
        }

        @Override
        public void onStop(final long duration, final IMediaStream stream) {
        }

        @Override
        public void onRelease(final long duration) {
        }
    }

    /**
     * Listener that will receive calls on life cycle events during media
     * stream.
     */
    public static interface IListener {

        /**
         * Every event passes the duration first; start, timeout, exception and stop also name the
         * stream involved, while data and notify events do not.
         */
        void onStart(long duration, IMediaStream stream);

        void onAudioData(long duration, MediaData data);

        void onVideoData(long duration, MediaData data);

        void onNotify(long duration, Object object);

        void onTimeout(long duration, IMediaStream stream, long timeout);

        void onException(long duration, IMediaStream stream, Exception e);

        void onStop(long duration, IMediaStream stream);

        void onRelease(long duration);
    }

    /**
     * Called to start playing the media stream.
     * 
     * @param stream
     *            media source
     * @param position
     *            highest timestamp to play (milliseconds); negative for no limit
     */
    void play(IMediaStream stream, long position);

    /**
     * Called when we're done with the controller.
     */
    void release();

    void addListener(IListener listener);

    void removeListener(IListener listener);
}
