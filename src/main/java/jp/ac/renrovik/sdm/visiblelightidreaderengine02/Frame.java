/*
 * Holds one CRC-checked frame body: the first byte as an unsigned type, the next 16 bytes copied
 * into a payload of its own, and the time the object was created. The CRC bytes are not kept.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

import java.util.Date;

/*
 * 可視光フレーム
 */
public class Frame {

	private final byte[] _payload;
	private final int _frameType;
	private final Date _date;

	// ////////////////////////////////////////////////////////////////////////
	// 初期化
	public Frame(byte[] frame) {
		_date = new Date();
		_frameType = frame[0] & 0xff;
		_payload = new byte[16];
		// Reads indexes 1 to 16, so the input must have at least 17 bytes.
		for (int i = 0; i < 16; ++i) {
			_payload[i] = frame[i + 1];
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// プロパティ
	public Date getDate() {
		return _date;
	}

	public int getFrameType() {
		return _frameType;
	}

	public byte[] getPayload() {
		// Returns the internal array itself, so callers can change the stored payload.
		return _payload;
	}

}
