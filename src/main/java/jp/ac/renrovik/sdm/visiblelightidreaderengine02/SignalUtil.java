/*
 * Finds the smallest and largest values in a window of a short array and writes them into a range
 * object that the caller passes in.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

public class SignalUtil
{
	public static void getRange(SignalRange outRange, short[] src, int srcOffset,
			int size)
	{
		// If size is zero, the range keeps MAX_VALUE as min and MIN_VALUE as max.
		int minValue = Integer.MAX_VALUE;
		int maxValue = Integer.MIN_VALUE;

		for (int srcIdx = 0; srcIdx < size; ++srcIdx)
		{
			short srcValue = src[srcOffset + srcIdx];
			if (minValue > srcValue)
			{
				minValue = srcValue;
			}
			if (maxValue < srcValue)
			{
				maxValue = srcValue;
			}
		}

		outRange.minValue = minValue;
		outRange.maxValue = maxValue;
	}
}
