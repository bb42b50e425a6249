/*
 * The two ways a remote track can be played.
 */
package com.welvovio.qari.murottal.alquran;

/**
 * How a remote track is played: streamed at once, or downloaded to the cache first.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
