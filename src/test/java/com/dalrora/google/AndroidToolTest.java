/*
 * Runs AndroidTool's SDK-level query on Robolectric's simulated device and expects it to report
 * level 35.
 */
package com.dalrora.google;

import static org.junit.Assert.assertEquals;

import com.dalrora.androidtool.AndroidTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidToolTest {
	@Test
	public void tellsTheDevicesSdkLevel() {
		assertEquals(35, AndroidTool.GetVersionSDKInt());
	}
}
