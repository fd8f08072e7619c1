package com.sybelio.library.papercalculaterecognition.manager;

/**
 * Playback callbacks; each one passes a duration as a long.
 */
public interface PlaybackListener {
        void onStart(long duration);
        void onPause(long duration);
        void onSeek(long duration);
    }
