package com.galrivio.salmanutaybiquran;

/**
 * How a remote track is played: streamed at once, or downloaded to the cache first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
