/*
 * Turns a media stream controller into a camera. An inner listener registered on the controller
 * receives its video callbacks and passes only the media payload, without the timestamp, to the
 * camera's own listeners. setController detaches that listener from the previous controller before
 * attaching it to the new one, so frames from a replaced controller stop reaching this camera.
 */
package com.quanoria.uv.client.camera;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.stream.IMediaStreamController;
import com.quanoria.uv.stream.MediaData;

/**
 * Media stream camera.
 */
public final class MediaStreamCamera extends AbstractCamera implements ICamera {
    private IMediaStreamController   controller         = null;
    private ControllerListener       controllerListener = new ControllerListener();




    /**
     * Constructor.
     */
    public MediaStreamCamera() {
        super();
    }

    /**
     * Constructor.
     * 
     * @param controller
     *            controller
     */
    public MediaStreamCamera(final IMediaStreamController controller) {
        super();
        this.setController(controller);
    }




    /**
     * Passing null detaches the camera from its current controller and leaves it with none. The
     * one listener instance is moved between controllers rather than recreated.
     */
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
     * Extending the adapter means only onVideoData needs overriding here; the controller's other
     * callbacks are left to the adapter.
     */
    private final class ControllerListener extends IMediaStreamController.ListenerAdapter implements IMediaStreamController.IListener {
        public ControllerListener() {
        }




        @Override
        public void onVideoData(final long timestamp, final MediaData mediaData) {
            MediaStreamCamera.this.fireOnVideoData(mediaData);
        }
    }
}
