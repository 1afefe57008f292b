package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

import java.util.Arrays;

/*
 * 直近bufferSize個の値(0か1)について、それぞれの出現数をカウントする
 */

public class SignalCounter {
	private final byte[] _buffer;
	private int _bufferIndex;
	private int[] _counts;
	
	public SignalCounter(int bufferSize){
		_buffer = new byte[bufferSize];
		// -1 marks empty slots so the first pass decrements nothing.
		Arrays.fill(_buffer, (byte)-1);
		_bufferIndex = 0;
		_counts = new int[2];
	}

	//カウントを0に戻す
	public void resetCount(){
		Arrays.fill(_counts, 0);
		// Emptied with the counts, so values put before the reset are never decremented.
		Arrays.fill(_buffer, (byte)-1);
	}
	
	//カウントの値を取得する(値は0か1)
	public int getCount(int countIndex){
		return _counts[countIndex];
	}
	
	//値をリングバッファに格納し、カウントを更新する
	public void put(int rawData){
		//バッファへ格納
		//上書きされる古い値を保持しておく
		int lastValue = _buffer[_bufferIndex];
		_buffer[_bufferIndex] = (byte) rawData;
		
		//bufferの要素数まで行ったらもとに戻す
		++_bufferIndex;
		if (_bufferIndex >= _buffer.length){
			_bufferIndex = 0;
		}
		
		// rawData must be 0 or 1; other values index outside _counts.
		++_counts[rawData];
		//上書きされた古い値のカウントを減らす
		if (lastValue >= 0){
			--_counts[lastValue];

		}
	}
	

}
