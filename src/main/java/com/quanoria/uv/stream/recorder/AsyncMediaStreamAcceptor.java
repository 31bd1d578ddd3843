package com.quanoria.uv.stream.recorder;

import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;

import java.util.concurrent.ExecutorService;

/**
 * Dispatches messages to an underlying media stream acceptor to another thread.
 */
public final class AsyncMediaStreamAcceptor implements IMediaStreamAcceptor {

    private final IMediaStreamAcceptor target;
    private final ExecutorService      executor;
    private final boolean              shutdownOnRelease;

    /**
     * Sole constructor.
     *
     * @param target
     *            non-<code>null</code> media stream acceptor
     * @param shutdownOnRelease
     *            whether to shutdown the executor on release() call
     */
    public AsyncMediaStreamAcceptor(IMediaStreamAcceptor target,
                                    final ExecutorService executor,
                                    final boolean shutdownOnRelease) {
        this.target            = target;
        this.executor          = executor;
        this.shutdownOnRelease = shutdownOnRelease;
    }

    /**
     * Implement {@link IMediaStreamAcceptor} interface method.
     */
    @Override
    public void onAudioData(final MediaData data) {
        this.dispatch(new Runnable() {
            @Override
            public void run() {
                AsyncMediaStreamAcceptor.this.target.onAudioData(data);
            }
        });
    }

    /**
     * Implement {@link IMediaStreamAcceptor} interface method.
     */
    @Override
    public void onVideoData(final MediaData data) {
        this.dispatch(new Runnable() {
            @Override
            public void run() {
                AsyncMediaStreamAcceptor.this.target.onVideoData(data);
            }
        });
    }

    /**
     * Implement {@link IMediaStreamAcceptor} interface method.
     */
    @Override
    public void onNotify(final Object notification) {
        this.dispatch(new Runnable() {
            @Override
            public void run() {
                AsyncMediaStreamAcceptor.this.target.onNotify(notification);
            }
        });
    }

    /**
     * Implement {@link IMediaStreamAcceptor} interface method.
     */
    @Override
    public void release() {
        // The executor is shut down from inside the last task, so tasks queued before release
        // still run.
        this.dispatch(new Runnable() {
            @Override
            public void run() {
                AsyncMediaStreamAcceptor.this.target.release();

                if (AsyncMediaStreamAcceptor.this.shutdownOnRelease &&
                        AsyncMediaStreamAcceptor.this.executor != null) {
                    AsyncMediaStreamAcceptor.this.executor.shutdown();
                }
            }
        });
    }

    /**
     * Dispatches message to underlying executor, or runs it at once if
     * there is none.
     *
     * @param task
     *            non-<code>null</code> {@link Runnable} object
     */
    private synchronized void dispatch(final Runnable task) {
        if (this.executor == null) {
            task.run();
            return;
        }

        this.executor.execute(task);
    }
}
