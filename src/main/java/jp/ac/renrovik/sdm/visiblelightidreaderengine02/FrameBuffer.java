/*
 * Pairs a byte array sized to frameSampleMaxSize with a count of valid bytes. clear resets only
 * the count and leaves the old bytes in place.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

import jp.ac.renrovik.sdm.visiblelightutil.Config;

public class FrameBuffer {

	private final byte[] _buffer;
	private int _length;

	// //////////////////////////////////////////////
	// 初期化

	public FrameBuffer(Config config) {
		_buffer = new byte[config.frameSampleMaxSize];
		_length = 0;
	}

	// //////////////////////////////////////////////
	// パブリックメソッド

	public void clear() {
		_length = 0;
	}

	// //////////////////////////////////////////////
	// プロパティ

	public byte[] getBuffer() {
		return _buffer;
	}

	public void setLength(int length) {
		// The value is stored without being checked against the array size.
		_length = length;
	}

	public int getLength() {
		return _length;
	}

}
