package com.hf.rain.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in the Robolectric sandbox, the one class loader the native library binds to. */
@RunWith(RobolectricTestRunner.class)
public class ImageProcTest {

	static final int K = 0xff000000, W = 0xffffffff;

	@Test
	public void boxSmoothsEachChannelInPlace() {
		// 3 wide, 2 high; the window is cut at the edges
		int[] px = { 0xff0c0c0c, K, K, K, K, K };
		new ImageProc().smooth(px, px, 3, 2, 3, 0, 0, 0);
		assertArrayEquals(new int[] { 0xff030303, 0xff020202, K, 0xff030303, 0xff020202, K }, px);
	}

	@Test
	public void openRemovesDotCloseFillsHoleGrayscalesQuantise() {
		// one row: a lone pixel goes, a run of three stays
		int[] dst = new int[5];
		new ImageProc().smooth(new int[] { W, W, W, K, W }, dst, 5, 1, 1, 1, 0, 0);
		assertArrayEquals(new int[] { W, W, W, K, K }, dst);
		new ImageProc().smooth(new int[] { K, K, K, W, K }, dst, 5, 1, 1, 0, 1, 0);
		assertArrayEquals(new int[] { K, K, K, W, W }, dst);
		new ImageProc().smooth(new int[] { 0x80407fc0 }, dst, 1, 1, 1, 0, 0, 2);
		assertEquals(0x800000ff, dst[0]);
	}
}
