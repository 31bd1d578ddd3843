package com.quanoria.uv.sharedobject;

import com.quanoria.uv.Responder;
import com.quanoria.uv.message.InvokeMessage;

/**
 * An invocation sent to the peer, waiting for its answer.
 */
public final class PendingInvoke {

    public final InvokeMessage message;

    public final Responder responder;

    /**
     * Both fields are final, so the message and its responder stay paired as built.
     */
    public PendingInvoke(final InvokeMessage message, final Responder responder) {
        this.message = message;
        this.responder = responder;
    }
}
