/*
 * Mutable holder for the minimum and maximum of a sample window.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

public class SignalRange
{
	public int minValue;
	public int maxValue;
}
