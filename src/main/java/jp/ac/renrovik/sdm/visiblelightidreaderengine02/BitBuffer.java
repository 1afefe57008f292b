/*
 * Packs a stream of single bits into a fixed-size byte array; getBuffer exposes only completed
 * bytes, so up to seven trailing bits stay held in _tempData.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

import java.util.Arrays;

public class BitBuffer {
	private byte[] _buffer;
	private byte _tempData;
	private int _shiftCount;
	private int _byteIndex;
	
	public BitBuffer(final int capacity) {
		_buffer = new byte[capacity];
		clear();
	}
	
	// Packs bits least-significant first; a byte is stored once 8 bits are collected.
	public void putBit(final int data) {
		if (data != 0) {
			_tempData |= 1 << _shiftCount;
		}
		_shiftCount++;
		if (_shiftCount >= 8) {
			_shiftCount = 0;
			// Writing a byte past capacity throws ArrayIndexOutOfBoundsException.
			_buffer[_byteIndex++] = _tempData;
			_tempData = 0; 
		}
	}
	
	public void clear() {
		Arrays.fill(_buffer, (byte)0);
		_tempData = 0;
		_shiftCount = 0;
		_byteIndex = 0;
	}
	
	public byte[] getBuffer() {
		return _buffer;
	}
}
