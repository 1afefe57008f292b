package jp.ac.renrovik.sdm.visiblelightidreader02;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Test helper: the samples that a lamp blinking 4PPM frames gives the microphone, and a
 * microphone that plays them.
 */
public final class LightSignal {

	public static final int BUFFER_SIZE = 4800;
	public static final int FRAME_SIZE = 1580;
	public static final short ON = 12000;
	static final short OFF = -12000;

	/** Frame type, 16 payload bytes and the CRC, which is broken on request. */
	public static byte[] frameBody(int frameType, int firstPayloadByte, boolean breakCrc) {
		byte[] body = new byte[19];
		body[0] = (byte) frameType;
		for (int i = 0; i < 16; i++) {
			// The byte cast wraps the sum: starting at 0x01 gives 01 12 23 ... ef 00.
			body[1 + i] = (byte) (firstPayloadByte + i * 0x11);
		}
		int crc = 0xffff;
		for (int i = 0; i < 17; i++) {
			crc ^= body[i] & 0xff;
			for (int bit = 0; bit < 8; bit++) {
				// This is the reflected CRC-16 with polynomial 0xa001 and start 0xffff, taken over
				// the type byte and the 16 payload bytes.
				crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
			}
		}
		// This reverses the low 16 bits: reversing all 32 bits moves them to the top, and the
		// shift brings them back, e.g. 0x4b37 becomes 0xecd2.
		crc = Integer.reverse(crc) >>> 16;
		if (breakCrc) {
			// Flips one bit of the byte stored in body[18].
			crc ^= 0x0100;
		}
		// The CRC goes out low byte first.
		body[17] = (byte) crc;
		body[18] = (byte) (crc >>> 8);
		return body;
	}

	/**
	 * One 4800-sample buffer holding up to three frames back to back, the light off elsewhere;
	 * the last frame starts 1632 samples before the buffer's binarized end, as a frame ends there.
	 */
	public static short[] buffer(boolean inverted, byte[]... bodies) {
		short[] samples = new short[BUFFER_SIZE];
		Arrays.fill(samples, inverted ? ON : OFF);
		short on = inverted ? OFF : ON;
		// Frame starts are spaced 1580 apart and the last is at 3200: three bodies start at 40,
		// 1620 and 3200, and two at 1620 and 3200.
		int at = 3200 - (bodies.length - 1) * FRAME_SIZE;
		for (byte[] body : bodies) {
			// The preamble is 15 on samples and then 45 off samples before the first symbol at at
			// + 60.
			Arrays.fill(samples, at, at + 15, on);
			int symbol = at + 60;
			for (byte value : body) {
				for (int bit = 0; bit < 8; bit += 2) {
					// Each pair of bits, lower bit first, picks one of four 5-sample slots in a
					// 20-sample symbol: bits 1 then 0 give slot 2, which lights samples 10 to 14.
					int slot = (((value >> bit) & 1) << 1) | ((value >> (bit + 1)) & 1);
					Arrays.fill(samples, symbol + slot * 5, symbol + slot * 5 + 5, on);
					symbol += 20;
				}
			}
			at += FRAME_SIZE;
		}
		return samples;
	}

	/** Plays the buffers, then silence, at five times the pace of a real microphone. */
	public static void playToMicrophone(final short[]... buffers) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long _position = 0;

			@Override
			public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
				for (int i = 0; i < size; i++, _position++) {
					// Past the last buffer the source gives 0, the midpoint between ON and OFF.
					int index = (int) (_position / BUFFER_SIZE);
					audioData[offset + i] = (index < buffers.length)
							? buffers[index][(int) (_position % BUFFER_SIZE)] : 0;
				}
				try {
					// At 48000 samples a second a real read of 4800 samples takes 100 ms; this
					// sleeps 4800 / 240 = 20 ms.
					Thread.sleep(size / 240);
				} catch (InterruptedException e) {
					// Sets the interrupt flag again, so the thread that called the read can still
					// see the interrupt.
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	/** A microphone whose every read throws. */
	public static void breakMicrophone(final String message) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
				throw new IllegalStateException(message);
			}
		});
	}

	/** Runs what worker threads post to the main looper until the condition holds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			// fail throws, which ends the loop once 20 s have passed.
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			Thread.sleep(10);
			// Frame reports and state changes reach the views only as tasks posted to the main
			// looper, so the condition can only turn true once these run.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
