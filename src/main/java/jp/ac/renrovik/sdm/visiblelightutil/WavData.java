/*
 * Holds a block of 16-bit mono samples at one sampling rate and writes it as a PCM WAVE file with
 * a 44-byte header. The whole file is built in one little-endian ByteBuffer and then written in a
 * single call. getRange scans the samples through SignalUtil, and getFile returns the file from
 * the last save that succeeded.
 */
package jp.ac.renrovik.sdm.visiblelightutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.ac.renrovik.sdm.visiblelightidreaderengine02.SignalRange;
import jp.ac.renrovik.sdm.visiblelightidreaderengine02.SignalUtil;

/**
 * 16-bit mono PCM samples at one sampling rate; the buffer is wrapped, not copied, and saveAs
 * writes it as a RIFF/WAVE file.
 */
public class WavData
{
	private static final int HEADER_SIZE = 44;
	private static final short CHANNELS = 1;
	private static final short BITS_PER_SAMPLE = 16;
	private static final short FORMAT_PCM = 1;
	
	private final int _samplingRate;
	private final short[] _wavBuffer;
	private File _file;
	
	public WavData(int samplingRate, short[] wavBuffer)
	{
		_samplingRate = samplingRate;
		_wavBuffer = wavBuffer;
	}
	
	public void saveAs(File file) throws IOException
	{
		final int blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
		// Each sample takes two bytes, so 4800 samples give 9600 data bytes and a 9644-byte file.
		final int dataSize = _wavBuffer.length * blockAlign;
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + dataSize);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// RIFF header: the size counts everything after its own field.
		buffer.put(new byte[] { 'R', 'I', 'F', 'F' });
		// For 4800 samples this is 44 - 8 + 9600 = 9636.
		buffer.putInt(HEADER_SIZE - 8 + dataSize);
		buffer.put(new byte[] { 'W', 'A', 'V', 'E' });
		// fmt chunk
		buffer.put(new byte[] { 'f', 'm', 't', ' ' });
		buffer.putInt(16);
		buffer.putShort(FORMAT_PCM);
		buffer.putShort(CHANNELS);
		buffer.putInt(_samplingRate);
		// The byte rate is the sampling rate times 2 bytes per frame: 48000 Hz gives 96000.
		buffer.putInt(_samplingRate * blockAlign);
		buffer.putShort((short) blockAlign);
		buffer.putShort(BITS_PER_SAMPLE);
		// data chunk
		buffer.put(new byte[] { 'd', 'a', 't', 'a' });
		buffer.putInt(dataSize);
		for (short sample : _wavBuffer)
		{
			buffer.putShort(sample);
		}
		
		// The stream is closed even if the write throws, and in that case _file keeps its old
		// value.
		OutputStream out = new FileOutputStream(file);
		try
		{
			out.write(buffer.array());
		}
		finally
		{
			out.close();
		}
		_file = file;
	}
	
	public File getFile()
	{
		// Null until saveAs has completed once.
		return _file;
	}
	
	public short[] getWavBuffer()
	{
		return _wavBuffer;
	}
	
	public Range getRange()
	{
		SignalRange signalRange = new SignalRange();
		// Scans the whole buffer, from index 0 to its length.
		SignalUtil.getRange(signalRange, _wavBuffer, 0, _wavBuffer.length);
		return new Range(signalRange.minValue, signalRange.maxValue);
	}
	
	/**
	 * Holds the minimum and maximum sample values as ints, unchangeable once built.
	 */
	public static class Range
	{
		private final int _minValue;
		private final int _maxValue;
		
		public Range(int minValue, int maxValue)
		{
			_minValue = minValue;
			_maxValue = maxValue;
		}
		
		public int getMinValue()
		{
			return _minValue;
		}
		
		public int getMaxValue()
		{
			return _maxValue;
		}
	}
}
