/*
 * Checks FrameBufferPool with a default Config. After clear, the pool accepts four frames, drops a
 * fifth, and returns the four in order until none are left.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import jp.ac.renrovik.sdm.visiblelightutil.Config;

public class FrameBufferPoolTest {

	@Test
	public void clearLeavesEachBufferFreeOnceSoQueuedFramesKeepTheirData() throws Exception {
		FrameBufferPool pool = new FrameBufferPool(new Config());
		pool.put(new byte[] { 9 }, 0, 1);
		// The frame put before clear is never read back; the four reads yield 0 to 3.
		pool.clear();
		// Four buffers: the fifth frame finds none free and is dropped.
		for (int i = 0; i < 5; i++) {
			pool.put(new byte[] { (byte) i }, 0, 1);
		}
		for (int i = 0; i < 4; i++) {
			FrameBuffer frame = pool.read();
			assertEquals(i, frame.getBuffer()[0]);
			pool.free(frame);
		}
		// Once all four buffers are freed and nothing is queued, peek finds nothing.
		assertNull(pool.peek());
	}
}
