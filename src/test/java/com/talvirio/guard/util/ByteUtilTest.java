package com.talvirio.guard.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Checks ByteUtil's size formatting and its parsing of megabyte text.
 */
public class ByteUtilTest {

	@Test
	public void formatPicksTheUnitAndDropsEmptyDecimals() {
		assertEquals("1024B", ByteUtil.format(1024));
		// 1536 = 1.5 × 1024, so the value moves up to K, while 1024 itself stays in B.
		assertEquals("1.5K", ByteUtil.format(1536));
		assertEquals("2M", ByteUtil.format(2L * 1024 * 1024));
		// 1610612736 = 1.5 × 1024³; formatMbUp keeps two decimals even when they are zero.
		assertEquals("1.50G", ByteUtil.formatMbUp(1610612736L));
		assertEquals("5M", ByteUtil.formatToMb(5L * 1024 * 1024));
	}

	@Test
	public void megabyteTextRoundTripsToBytes() {
		assertEquals("1.5", ByteUtil.removeUnit("1.5M"));
		// 1.5 × 1048576 = 1572864.
		assertEquals(1572864L, ByteUtil.MbToBytes(ByteUtil.removeUnit("1.5M")));
	}
}
