/*
 * Holds default tuning values for audio sampling, frame sizing, buffer pools and 4ppm bit weights
 * as public mutable fields.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

public class Config {

	//音声ストリームのサンプリングレート
	public int samplingRate = 48000;
		
	//音声ストリーム読み込みバッファ
	//■現在は，6秒分のバッファを確保している
	public int audioReaderBufferSize = samplingRate * 6;
	
	//raw値の二値化データのバッファのサイズ
	public int rawDataBufferSize = 4800;
	
	//1フレームのサンプル数
	public int frameSampleSize = 1580;
	/**
	 * 1580 plus 10% (158) gives 1738; the minimum below is 1580 minus 158.
	 */
	public int frameSampleMaxSize = 1738;	//サンプル数の10%のぶれを許容する最大サンプル数
	public int frameSampleMinSize = 1422;	//サンプル数の10%のぶれを許容する最小サンプル数
	
	//2値化された光(ON/OFF)信号のバッファプールサイズ
	public int binarySignalBufferPoolSize = 3; 
	
	//プリアンブルの検出判定用閾値(距離)
	public int preambleDistanceThreshold = 10;
	
	//復号フレームのバッファプールのサイズ
	public int frameBufferPoolSize = 4;
	
	//4ppm信号のsample数
	public int fourPpmSampleSize = 20;
	
	//重み変数
	//4ppm信号の各bitにかける重み
	public int highBitWeight = 9; 
	public int middleBitWeight = 3;
	
	public int lowBitWeight = 1; 
	
}
