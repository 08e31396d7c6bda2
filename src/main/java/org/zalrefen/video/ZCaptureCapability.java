/*
 * A plain holder; all three fields stay 0 until set.
 */
package org.zalrefen.video;

/**
 * The preview size and frame rate that a capture is started with.
 */
public class ZCaptureCapability {
	public int width = 0;
	public int height = 0;
	public int maxFPS = 0;
}
