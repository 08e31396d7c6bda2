package org.zalrefen.video;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZVideoCaptureTest {
	// NV21, 2 wide and 4 tall: the Y rows 0 1 / 2 3 / 4 5 / 6 7, then the chroma rows 8 9 / 10 11
	private static final byte[] FRAME = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

	@Test
	public void rotatesNV21ClockwiseBy90And270() {
		// 4 wide and 2 tall: each source column, read upwards, becomes a row
		assertArrayEquals( new byte[] { 6, 4, 2, 0, 7, 5, 3, 1, 10, 11, 8, 9 },
				ZVideoCapture.rotateYUV420SP90( FRAME, 2, 4 ) );
		// the rightmost column, read downwards, becomes the first row
		assertArrayEquals( new byte[] { 1, 3, 5, 7, 0, 2, 4, 6, 8, 9, 10, 11 },
				ZVideoCapture.rotateYUV420SP270( FRAME, 2, 4 ) );
	}
}
