/*
 * Runs the Demodulator directly on samples built by LightSignal and collects the frame types it
 * reports. The tests check that a frame with a bad CRC is dropped, that a preamble which matches
 * imperfectly still ends the frame, and that polarity inversion works. The last test checks the
 * CRC helper and 16-bit bit reversal.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

import static jp.ac.renrovik.sdm.visiblelightidreader02.LightSignal.buffer;
import static jp.ac.renrovik.sdm.visiblelightidreader02.LightSignal.frameBody;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import jp.ac.renrovik.sdm.visiblelightidreader02.LightSignal;
import jp.ac.renrovik.sdm.visiblelightutil.Config;

/**
 * The rules that receiving rests on: preamble, 4PPM, CRC and polarity.
 */
public class DemodulatorTest {

	/**
	 * Copies the samples into one writable buffer from the pool, queues that buffer as readable,
	 * and calls loop() once on this thread. The samples must fit the pool's buffer, and frame
	 * types are collected in the order they are reported.
	 */
	private static List<Integer> demodulate(Config config, short[] samples) throws Exception {
		final List<Integer> frameTypes = new ArrayList<Integer>();
		RawSignalBufferPool pool = new RawSignalBufferPool(config);
		Demodulator demodulator = new Demodulator(config, pool, new DemodulatorEventListener() {
			@Override
			public void onVisibleLightFrameDemodulated(Frame frame) {
				frameTypes.add(frame.getFrameType());
			}
		});
		short[] writable = pool.getWritableBuffer();
		System.arraycopy(samples, 0, writable, 0, samples.length);
		pool.putReadableBuffer(writable);
		demodulator.loop();
		return frameTypes;
	}

	@Test
	public void aFrameWhoseCrcFailsIsDropped() throws Exception {
		List<Integer> frameTypes = demodulate(new Config(), buffer(false,
				frameBody(0x11, 0x20, false), frameBody(0x22, 0x30, true), frameBody(0x33, 0x40, false)));
		assertEquals(List.of(0x11, 0x33), frameTypes);
	}

	@Test
	public void aPreambleThatMatchesLessWellThanAnEarlierOneStillEndsTheFrame() throws Exception {
		short[] samples = buffer(false,
				frameBody(0x11, 0x20, false), frameBody(0x22, 0x30, false), frameBody(0x33, 0x40, false));
		// The second preamble, at 1620, ends with one on sample: a match, but not a perfect one.
		samples[1620 + 59] = LightSignal.ON;
		assertEquals(List.of(0x11, 0x22, 0x33), demodulate(new Config(), samples));
	}

	@Test
	public void invertSignalReadsTheLightAsOnBelowTheMidpoint() throws Exception {
		short[] inverted = buffer(true, frameBody(0x44, 0x50, false), frameBody(0x55, 0x60, false));
		// Read with the default polarity, the inverted signal yields no frames at all.
		assertEquals(List.of(), demodulate(new Config(), inverted));

		Config config = new Config();
		config.invertSignal = true;
		assertEquals(List.of(0x44, 0x55), demodulate(config, inverted));
	}

	@Test
	public void crcIsTheReflectedCrc16OfThePublishedCheckString() {
		byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
		// Seeded with 0xffff, calc gives 0x4b37 for the nine ASCII digits, and reversing its 16
		// bits gives 0xecd2.
		assertEquals(0x4b37, new Crc16Checker().calc(0xffff, check, 0, check.length));
		assertEquals(0xecd2, BitUtil.reverseBits16(0x4b37));
	}
}
