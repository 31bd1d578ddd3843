/*
 * Plays an IMediaStream in real time to registered listeners. play starts a repeating 50 ms task
 * that pulls tags from the stream into a StreamState. StreamState stamps each audio or video frame
 * with a track timestamp and schedules its delivery on the same scheduler, at the track's start
 * time plus that timestamp plus the configured delay. Reading pauses while the next send time is
 * bufferTime or more ahead of the clock, or once a track timestamp passes the requested position.
 * Once the latest send task has run, the tick fires onStop unless an error or timeout was
 * recorded.
 */
package com.quanoria.uv.stream.support;

import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Plays media streams with required parameters.
 */
public final class MediaStreamController extends AbstractMediaStreamController {

    /**
     * Highest track timestamp to read up to; it is Long.MAX_VALUE when play is given a negative
     * position.
     */
    private AtomicLong    position       = new AtomicLong(0);
    /**
     * How many milliseconds ahead of the clock frames may be scheduled before reading pauses.
     */
    private AtomicInteger bufferTime     = new AtomicInteger(500);
    /**
     * Added to the send time of every audio frame; the constructors replace this initial 0.
     */
    private AtomicInteger audioDelay     = new AtomicInteger(0);
    private AtomicInteger videoDelay     = new AtomicInteger(0);
    /**
     * Milliseconds past nextSendTime after which a reported timeout stops playback from ending on
     * its own.
     */
    private AtomicInteger timeout        = new AtomicInteger(5000);
    /**
     * rtime given to the first frame of each track of a stream that follows another; it is used
     * only when a previous StreamState exists.
     */
    private AtomicInteger firstFrameRtime= new AtomicInteger(100);

    private ScheduledExecutorService scheduler              = null;
    /**
     * True only when setScheduler created the scheduler, so release shuts down only a scheduler
     * this object made.
     */
    private boolean                  ownsScheduler          = false;
    /**
     * Wall-clock time of the first play call; elapsedTime reports times relative to it.
     */
    private long                     startTime              = 0;
    private ScheduledFuture<?>       playTask               = null;
    private IMediaStream             currentStream          = null;
    /**
     * Listener handed to the stream; each time the stream changes it is replaced by a new one
     * linked to the old.
     */
    private StreamState              currentState           = null;

    /**
     *  Creates a controller with default parameters.
     */
    public MediaStreamController() {
        // These values replace the field defaults, so both delays become 1000 ms; the timeout
        // stays 5000.
        this(/* bufferTime  */ 500,
             /* audioDelay  */ 1000,
             /* videoDelay  */ 1000);
    }

    /**
     *  Creates a controller with its own scheduler.
     */
    public MediaStreamController(int bufferTime,
                                 int audioDelay,
                                 int videoDelay) {
        this(bufferTime,
             audioDelay,
             videoDelay,
             /* scheduler */ null);
    }

    /**
     *  Creates a controller with the given scheduler.
     */
    public MediaStreamController(final int bufferTime,
                                 final int audioDelay,
                                 final int videoDelay,
                                 final ScheduledExecutorService scheduler) {
        this.bufferTime .set(bufferTime);
        this.setAudioDelay(audioDelay);
        this.setVideoDelay(videoDelay);
        this.setScheduler (scheduler);
    }

    /**
     * Sets new audio delay value.
     *
     * @param delayMs required delay in milliseconds
     */
    public void setAudioDelay(int delayMs) {
        this.audioDelay.set(delayMs);
    }

    /**
     * Sets the rtime given to the first audio or video frame of a
     * following stream.
     *
     * @param rtimeMs required rtime in milliseconds
     */
    public void setFirstMediaFrameRtime(int rtimeMs) {
        this.firstFrameRtime.set(rtimeMs);
    }

    /**
     * Sets new video delay value.
     *
     * @param delayMs required delay in milliseconds
     */
    public void setVideoDelay(int delayMs) {
        this.videoDelay.set(delayMs);
    }

    /**
     * Sets new timeout value.
     *
     * @param timeoutMs timeout in milliseconds
     */
    public void setTimeout(int timeoutMs) {
        this.timeout.set(timeoutMs);
    }

    /**
     * Sets scheduler which is used for playback output control.
     *
     * @param scheduler task scheduler, or <code>null</code> to create one
     */
    public void setScheduler(ScheduledExecutorService scheduler) {
        // A null argument creates a single-thread scheduler that this controller owns.
        this.scheduler = (scheduler == null) ?
                Executors.newSingleThreadScheduledExecutor() : scheduler;
        this.ownsScheduler = scheduler == null;
    }

    // public methods

    /**
     * Implement {@link IMediaStreamController} interface method.
     */
    @Override
    public void play(final IMediaStream newStream, final long newPosition) {
        // Only the first play sets the start, so elapsed times keep counting across stream
        // changes.
        if (this.startTime == 0) {
            this.startTime = System.currentTimeMillis();
        }

        this.position.set(newPosition < 0 ? Long.MAX_VALUE : newPosition);

        // A null stream only updates the position; the running task reads position on each tick,
        // so this moves the limit of the current playback.
        if (newStream == null) {
            return;
        }

        // The first stream is announced twice, once with a null source and then with the stream
        // itself.
        if (this.currentStream == null) {
            this.fireOnStart(this.elapsedTime(), /* newStream */ null);
        }

        if (this.currentStream != newStream) {
            this.cancelTask();

            this.currentStream = newStream;
            // The new state keeps the old one only to align its first frames.
            this.currentState  = new StreamState(this.currentState);

            this.fireOnStart(this.elapsedTime(), newStream);
        }

        // Every 50 ms, reads tags until the buffer is full or the position is passed; a repeat
        // play on the same stream cancels the earlier task before scheduling this one.
        this.cancelTask();
        this.playTask = this.scheduler.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                final long now = System.currentTimeMillis();

                // now is read once per tick, so every shouldRetrieve check in this loop compares
                // against the same instant. The loop ends when reading should pause or when the
                // stream returns false.
                while (MediaStreamController.this.shouldRetrieve(
                        MediaStreamController.this.currentState,
                        MediaStreamController.this.position   .get(),
                        MediaStreamController.this.bufferTime .get(),
                        now) &&
                       newStream.retrieve(MediaStreamController.this.currentState)) {
                }

                /*
                 * Playback stops once all scheduled data has been sent,
                 * unless an exception or a timeout has been seen.
                 */
                if (!MediaStreamController.this.currentState.isDone()) {
                    return;
                }

                if (MediaStreamController.this.currentState.hasError() ||
                    MediaStreamController.this.currentState.isTimedOut(
                        MediaStreamController.this.timeout.get())) {
                    // leave track opened
                    return;
                }

                MediaStreamController.this.cancelTask();
                MediaStreamController.this.fireOnStop(
                    MediaStreamController.this.elapsedTime(), newStream);
            }
        }, /* initialDelay */ 0L, /* period */ 50L, TimeUnit.MILLISECONDS);
    }

    /**
     * Implements {@link IMediaStreamController} interface method.
     */
    @Override
    public void release() {
        // Cancelling with false lets a tick that is already running finish. Frames already
        // scheduled by StreamState are separate tasks and are not cancelled here.
        this.cancelTask();

        if (this.ownsScheduler && this.scheduler != null) {
            this.scheduler.shutdown();
        }

        // Listeners receive the stop and the release before super.release clears them.
        this.fireOnStop(this.elapsedTime(), null);
        this.fireOnRelease(this.elapsedTime());

        super.release();
    }

    // private methods

    private final long elapsedTime() {
        // Returns 0 before the first play.
        return this.startTime <= 0 ?
                0L :
                    System.currentTimeMillis() - this.startTime;
    }

    private void cancelTask() {
        if (this.playTask != null) {
            this.playTask.cancel(false);
        }

        this.playTask = null;
    }

    /**
     * This is where we decide whether to fetch some more data and asks
     * stream about.
     */
    private final boolean shouldRetrieve(final StreamState  currentState,
                                         final long         position,
                                         final long         bufferTime,
                                         final long         now) {
        // Reading pauses once either track has passed the position: with a position of 3000,
        // reading goes on until a track timestamp reaches 3001 or more.
        if (currentState.getAudioTimestamp() > position) {
            return false;
        }

        if (currentState.getVideoTimestamp() > position) {
            return false;
        }

        // Example: with start T, a delay of 1000 and a frame at 2000 read at T+1500, the send
        // delay is 1499 and nextSendTime is T+1999. The gap of 499 is below a bufferTime of 500,
        // so reading goes on.
        return (currentState.getNextSendTime() - now) < bufferTime;
    }

    // nested classes

    /**
     * Holds in-run state of currently playing stream.
     */
    private class StreamState extends IMediaStream.ListenerAdapter
        implements IMediaStream.IListener {

        /**
         * Null for the first stream.
         */
        private final StreamState previous;

        private long                 audioStartTime   = 0;
        /**
         * Sum of the rtimes of this track's frames after its first, in milliseconds.
         */
        private long                 audioTimestamp   = 0;
        private long                 videoStartTime   = 0;
        private long                 videoTimestamp   = 0;
        /**
         * Wall time, without the configured delay, at which the most recently read frame is due;
         * when that frame was already late it is now minus the delay.
         */
        private long                 nextSendTime     = 0;
        /**
         * The latest task scheduled for either track; isDone looks only at this one.
         */
        private ScheduledFuture<?>   sendTask         = null;
        private ScheduledFuture<?>   audioTask        = null;
        private ScheduledFuture<?>   videoTask        = null;
        private Exception            error            = null;
        /**
         * Wall time of the last onTimeout call, or 0 when none has arrived.
         */
        private long                 lastTimeoutTime  = 0;

        public StreamState(final StreamState previous) {
            this.previous = previous;
        }

        public final long getAudioTimestamp() {
            return this.audioTimestamp;
        }

        public final long getVideoTimestamp() {
            return this.videoTimestamp;
        }

        public final long getNextSendTime() {
            return this.nextSendTime;
        }

        public boolean isDone() {
            // With no frames scheduled yet, the state counts as done.
            return this.sendTask == null ?
                    true :
                    this.sendTask.isDone();
        }

        public boolean hasError() {
            return this.error != null;
        }

        public boolean isTimedOut(long timeout) {
            // Example: nextSendTime 10000, a timeout of 5000 and a timeout reported at 15001 give
            // true; when no timeout has been reported, the 0 keeps the result false.
            return this.nextSendTime + timeout < this.lastTimeoutTime;
        }

        @Override
        public void onAudioData(final MediaData m) {
            final long now   = System.currentTimeMillis();
            final int  delay = MediaStreamController.this.audioDelay.get();

            // The first frame of the track sets the track start and timestamp 0. Only when
            // following another stream is its rtime replaced, by firstFrameRtime plus how far the
            // previous audio lagged its video: previous video 5000 and audio 4800 with the default
            // 100 give 300.
            if (this.audioStartTime == 0) {
                this.audioStartTime = now;
                this.audioTimestamp =   0;

                if (this.previous != null) {
                    m.rtime = MediaStreamController.this.firstFrameRtime.get();

                    if (this.previous.videoTimestamp > this.previous.audioTimestamp) {
                        m.rtime += (this.previous.videoTimestamp - this.previous.audioTimestamp);
                    }
                }
            } else {
                // Later frames treat rtime as a delta from the previous frame.
                this.audioTimestamp += m.rtime;
            }

            // The incoming MediaData is changed in place, so listeners receive the track timestamp
            // and the adjusted rtime.
            m.timestamp = this.audioTimestamp;

            // Clamped at 0, so a late frame is sent at once.
            final long sendDelay = Math.max(
                delay + this.audioStartTime + this.audioTimestamp - now - 1, 0);

            // Never before the track's previous frame: a frame read across a millisecond tick could
            // otherwise fire first; equal trigger times run in submission order.
            this.sendTask = this.audioTask = MediaStreamController.this.scheduler.schedule(
                new Runnable() {
                    @Override
                    public void run() {
                        MediaStreamController.this.fireOnAudioData(
                            MediaStreamController.this.elapsedTime(), m);
                    }
                },
                Math.max(TimeUnit.MILLISECONDS.toNanos(sendDelay),
                         this.audioTask == null ? 0L : this.audioTask.getDelay(TimeUnit.NANOSECONDS)),
                TimeUnit.NANOSECONDS);

            // Equals audioStartTime + audioTimestamp - 1 unless the send delay was clamped.
            this.nextSendTime = now + ((int) sendDelay - delay);
        }

        @Override
        public void onVideoData(final MediaData m) {
            final long now   = System.currentTimeMillis();
            final int  delay = MediaStreamController.this.videoDelay.get();

            // Mirrors audio: the first video frame's rtime adds how far the previous video lagged
            // its audio.
            if (this.videoStartTime == 0) {
                this.videoStartTime = now;
                this.videoTimestamp =   0;

                if (this.previous != null) {
                    m.rtime = MediaStreamController.this.firstFrameRtime.get();

                    if (this.previous.videoTimestamp < this.previous.audioTimestamp) {
                        m.rtime += (this.previous.audioTimestamp - this.previous.videoTimestamp);
                    }
                }
            } else {
                this.videoTimestamp += m.rtime;
            }

            m.timestamp = this.videoTimestamp;

            final long sendDelay = Math.max(
                delay + this.videoStartTime + this.videoTimestamp - now - 1, 0);

            // As for audio: never before the track's previous frame.
            this.sendTask = this.videoTask = MediaStreamController.this.scheduler.schedule(
                new Runnable() {
                    @Override
                    public void run() {
                        MediaStreamController.this.fireOnVideoData(
                            MediaStreamController.this.elapsedTime(), m);
                    }
                },
                Math.max(TimeUnit.MILLISECONDS.toNanos(sendDelay),
                         this.videoTask == null ? 0L : this.videoTask.getDelay(TimeUnit.NANOSECONDS)),
                TimeUnit.NANOSECONDS);

            this.nextSendTime = now + ((int) sendDelay - delay);
        }

        @Override
        public void onNotify(final Object notification) {
            // Notifications go to listeners at once rather than being scheduled, so they can
            // arrive before frames read earlier that are still waiting.
            MediaStreamController.this.fireOnNotify(
                MediaStreamController.this.elapsedTime(), notification);
        }

        /**
         * The end of playback is detected through isDone in the play task, not here.
         */
        @Override
        public void onEnd(final long rtime) {
        }

        @Override
        public void onException(final long rtime, final Exception e) {
            // Recording the error keeps the play task running instead of firing onStop.
            this.error = e;
            MediaStreamController.this.fireOnException(
                rtime, MediaStreamController.this.currentStream, e);
        }

        @Override
        public void onTimeout(final long rtime, final long timestamp) {
            // Records when the timeout arrived; isTimedOut compares this with nextSendTime.
            this.lastTimeoutTime = System.currentTimeMillis();
            MediaStreamController.this.fireOnTimeout(
                rtime, MediaStreamController.this.currentStream, timestamp);
        }
    }
}
