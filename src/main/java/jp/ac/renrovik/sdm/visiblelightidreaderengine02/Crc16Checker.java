/*
 * Computes a table-driven reflected CRC-16: the constructor builds one 256-entry table, and calc
 * folds bytes into a running value that the caller supplies and can chain.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

public class Crc16Checker {
	// Reflected CRC-16 polynomial.
	private static final int POLYNOMIAL = 0xa001;
	
	private final int[] _table = new int[256];
	
	public Crc16Checker() {
		for (int i=0; i<256; i++) {
			int value = 0;
			int temp = i;
			for (int j=0; j<8; j++) {
				if (((value ^ temp) & 0x01) != 0) {
					value = (value >>> 1) ^ POLYNOMIAL;
				}
				else {
					value = value >>> 1;
				}
				temp = temp >>> 1;
			}
			_table[i] = value;
		}
	}
	
	public int calc(int crc, byte[] data, int offset, int length) {
		for (int i=0; i<length; i++) {
			int d = data[offset + i];
			// Masking drops the byte's sign extension, keeping index within 0 to 255.
			int index = (crc ^ d) & 0xff;
			crc = (crc >> 8) ^ _table[index];
		}
		return crc;
	}
}
