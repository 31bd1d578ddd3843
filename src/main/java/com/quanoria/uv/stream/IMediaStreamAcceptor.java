package com.quanoria.uv.stream;

/**
 * IMediaStream.IListener extends this, so every stream listener also receives release and must
 * free its resources there.
 */
public interface IMediaStreamAcceptor {

    /**
     * Called when audio data are ready to processing.
     * 
     * @param data
     *            audio data
     */
    void onAudioData(MediaData data);

    /**
     * Called when video data are ready to processing.
     * 
     * @param data
     *            video data
     */
    void onVideoData(MediaData data);

    /**
     * Called when notification is ready to processing.
     * 
     * @param data
     *            notification data
     */
    void onNotify(Object data);

    /**
     * Notifies that there are no more audio and video data to be processed.
     * Implementation has to free all resources held.
     */
    void release();
}
