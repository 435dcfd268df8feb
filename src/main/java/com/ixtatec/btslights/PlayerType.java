/*
 * Names the one playback kind, of which STREAM is the only value.
 */
package com.ixtatec.btslights;

/**
 * How audio is played: streamed by AudioService.
 */
public enum PlayerType {
	STREAM
}
