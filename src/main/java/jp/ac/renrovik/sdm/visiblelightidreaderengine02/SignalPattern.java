/*
 * Scores a 32-bit window from the demodulator against one four-PPM symbol, in the same way
 * PreamblePattern does but with int masks. The distance is given in percent and not in
 * thousandths. Pattern character i maps to bit 31-i, and only positions marked L, M or H count.
 * The demodulator compares all four patterns at each candidate position and emits the data value
 * of the one with the lowest distance.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

import jp.ac.renrovik.sdm.visiblelightutil.Config;

public class SignalPattern {

	private final int _patternBits;

	private final int _lowWeightMask;
	private final int _middleWeightMask;
	private final int _highWeightMask;

	private final int _lowWeight;
	private final int _middleWeight;
	private final int _highWeight;

	private final int _totalWeight;

	private final String _name;
	private final int _data;

	public SignalPattern(Config config, String name, String patternStr,
			String weightStr, int data) {
		_name = name;
		// The 2-bit value written to the frame, high bit first, when this pattern wins.
		_data = data;
		_patternBits = packString(patternStr, '1');
		_lowWeightMask = packString(weightStr, 'L');
		_middleWeightMask = packString(weightStr, 'M');
		_highWeightMask = packString(weightStr, 'H');

		_lowWeight = config.lowBitWeight;
		_middleWeight = config.middleBitWeight;
		_highWeight = config.highBitWeight;

		final int lowWeightBits = BitUtil.getBitCounts32(_lowWeightMask);
		final int middleWeightBits = BitUtil.getBitCounts32(_middleWeightMask);
		final int highWeightBits = BitUtil.getBitCounts32(_highWeightMask);
		// Total weight of all weighted positions, used as the denominator in getDistance.
		_totalWeight = _lowWeight * lowWeightBits + _middleWeight
				* middleWeightBits + _highWeight * highWeightBits;
	}

	// ////////////////////////////////////////////////////////////////////////
	// プロパティ

	/*
	 * パターン距離を返す
	 */
	public int getDistance(int signal) {

		// シグナルと比較する
		final int different = signal ^ _patternBits;

		// 類似度を算出
		final int lowWeightDifferentBits = BitUtil.getBitCounts32(_lowWeightMask & different);
		final int middleWeightDifferentBits = BitUtil.getBitCounts32(_middleWeightMask & different);
		final int highWeightDifferentBits = BitUtil.getBitCounts32(_highWeightMask & different);
		final int totalDistance = _lowWeight * lowWeightDifferentBits
				+ _middleWeight * middleWeightDifferentBits
				+ _highWeight * highWeightDifferentBits;

		// パーセント表記にする
		final int distance = (totalDistance * 100) / _totalWeight;
		return distance;
	}

	public String getName() {
		return _name;
	}

	public int getData() {
		return _data;
	}

	// ////////////////////////////////////////////////////////////////////////
	// 内部メソッド
	private int packString(String str, char c) {
		int pack = 0;
		for (int i = 0, n = str.length(); i < n; ++i) {
			final char ch = str.charAt(i);
			if (ch == c) {
				// The first character lands in the top bit, matching the sample order from
				// getSignalBits.
				final int tmp = 0x80000000 >>> i;
				pack |= tmp;
			}
		}
		return pack;
	}

}
