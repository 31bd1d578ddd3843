/*
 * Bridges a media stream controller to microphone listeners. An inner listener registered on the
 * controller turns each onAudioData callback into fireOnAudioData, dropping the timestamp. The
 * constructor attaches at once; setController detaches from the previous controller before
 * attaching the new one, and null leaves the microphone detached.
 */
package com.quanoria.uv.client.microphone;

import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.stream.IMediaStreamController;
import com.quanoria.uv.stream.MediaData;

public final class MediaStreamMicrophone extends AbstractMicrophone implements IMicrophone {
    private IMediaStreamController   controller         = null;
    private ControllerListener       controllerListener = new ControllerListener();




    public MediaStreamMicrophone(final IMediaStreamController controller) {
        this.setController(controller);
    }




    public void setController(final IMediaStreamController controller) {
        if (this.controller != null) {
            this.controller.removeListener(this.controllerListener);
        }

        this.controller = controller;

        if (this.controller != null) {
            this.controller.addListener(this.controllerListener);
        }
    }




    /**
     * Only onAudioData is overridden; the controller's other callbacks fall to the adapter.
     */
    private final class ControllerListener extends IMediaStreamController.ListenerAdapter implements IMediaStreamController.IListener {
        public ControllerListener() {
        }




        @Override
        public void onAudioData(final long timestamp, final MediaData mediaData) {
            MediaStreamMicrophone.this.fireOnAudioData(mediaData);
        }
    }
}
