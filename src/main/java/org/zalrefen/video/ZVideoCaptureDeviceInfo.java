/*
 * Only a holder for the nested camera description, whose index starts at 0.
 */
package org.zalrefen.video;

public class ZVideoCaptureDeviceInfo {
	/**
	 * A camera of the device: index 0 is the back camera and 1 the front camera.
	 */
	public static class AndroidVideoCaptureDevice {
		public int index = 0;
	}
}
