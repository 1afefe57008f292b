/*
 * Scores a 64-bit sample window against a reference pattern. Pattern character i maps to bit 63-i,
 * so the pattern lines up with the oldest samples at the top of the window. Each position is
 * weighted by the class given in the weight string: L, M or H, using weights from the config.
 * Positions with none of these letters, such as the bottom 4 bits for the 60-character preamble,
 * count toward neither the distance nor the total. The result is the weighted mismatch as a share
 * of the total weight, in thousandths, on the same scale as preambleDistanceThreshold.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

import jp.ac.renrovik.sdm.visiblelightutil.Config;

public class PreamblePattern {

	private final long _patternBits;

	private final long _lowWeightMask;
	private final long _middleWeightMask;
	private final long _highWeightMask;

	private final int _lowWeight;
	private final int _middleWeight;
	private final int _highWeight;

	private final int _totalWeight;

	private final String _name;

	// ////////////////////////////////////////////////////////////////////////
	// 初期化
	public PreamblePattern(Config config, String name, String patternStr, String weightStr) {
		_name = name;
		_patternBits = packString(patternStr, '1');
		_lowWeightMask = packString(weightStr, 'L');
		_middleWeightMask = packString(weightStr, 'M');
		_highWeightMask = packString(weightStr, 'H');

		_lowWeight = config.lowBitWeight;
		_middleWeight = config.middleBitWeight;
		_highWeight = config.highBitWeight;

		final int lowWeightBits = BitUtil.getBitCounts64(_lowWeightMask);
		final int middleWeightBits = BitUtil.getBitCounts64(_middleWeightMask);
		final int highWeightBits = BitUtil.getBitCounts64(_highWeightMask);
		// Acts as the denominator of getDistance and equals the distance of a window that
		// mismatches at every weighted position.
		_totalWeight = _lowWeight * lowWeightBits
				+ _middleWeight * middleWeightBits
				+ _highWeight * highWeightBits;
	}

	// ////////////////////////////////////////////////////////////////////////
	// プロパティ

	/*
	 * パターン距離を返す
	 */
	public int getDistance(long signal) {

		// シグナルと比較する
		final long different = signal ^ _patternBits;

		// 類似度を算出
		final int lowWeightDifferentBits = BitUtil.getBitCounts64(_lowWeightMask & different);
		final int middleWeightDifferentBits = BitUtil.getBitCounts64(_middleWeightMask & different);
		final int highWeightDifferentBits = BitUtil.getBitCounts64(_highWeightMask & different);
		// For example, two mismatched H positions with a high weight of 4 and a total of 200 give
		// 8*1000/200 = 40.
		final int totalDistance = _lowWeight * lowWeightDifferentBits
				+ _middleWeight * middleWeightDifferentBits
				+ _highWeight * highWeightDifferentBits;

		// 千分率にする
		final int distance = (totalDistance * 1000) / _totalWeight;
		return distance;
	}

	public String getName() {
		return _name;
	}

	// ////////////////////////////////////////////////////////////////////////
	// 内部メソッド
	private long packString(String str, char c) {
		long pack = 0;
		for (int i = 0, n = str.length(); i < n; ++i) {
			final char ch = str.charAt(i);
			if (ch == c) {
				// The first character lands in the top bit.
				final long tmp = 0x8000000000000000L >>> i;
				pack |= tmp;
			}
		}
		return pack;
	}
}
