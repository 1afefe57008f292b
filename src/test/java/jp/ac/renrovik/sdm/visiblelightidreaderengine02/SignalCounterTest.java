/*
 * Checks that resetCount discards earlier counts: four 1s before the reset and one 0 after it give
 * a count of 1 for 0 and 0 for 1.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SignalCounterTest {

	@Test
	public void afterResetOnlyValuesPutSinceAreCounted() {
		SignalCounter counter = new SignalCounter(4);
		for (int i = 0; i < 4; i++) {
			counter.put(1);
		}
		counter.resetCount();
		counter.put(0);
		assertEquals(1, counter.getCount(0));
		assertEquals(0, counter.getCount(1));
	}
}
