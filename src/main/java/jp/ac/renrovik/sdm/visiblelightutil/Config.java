/*
 * Holds tunable defaults for sampling, buffer sizes, frame length limits, preamble matching and
 * sample weighting as plain mutable public fields.
 */
package jp.ac.renrovik.sdm.visiblelightutil;

public class Config
{
	public int samplingRate = 48000;
	public int audioReaderBufferSize = 288000;  //約3秒間のデータを確保

	//48,000Hz / 30fps = 1,600sample／1個のフレーム
    public int rawDataBufferSize = 4800; //データバッファは、フレームの3倍程度の大きさを確保
    
    public int frameSampleSize = 1580;
    public int frameSampleMaxSize = 1738;  //frameSampleSize*1.1
    public int frameSampleMinSize = 1422;  //frameSampleSize*0.9
    
    public int binarySignalBufferPoolSize = 3;
    
    public int preambleDistanceThreshold = 10;
    
    public int frameBufferPoolSize = 4;
    
    /**
     * Equals the 20-character length of each four-PPM pattern and weight string.
     */
    public int fourPpmSampleSize = 20;
    
    /**
     * Selected by H in the weight strings, while M and L select the two weights below.
     */
    public int highBitWeight = 9;                 //3^2
    public int middleBitWeight = 3;               //3^1
    public int lowBitWeight = 1;                  //3^0
    
    public boolean invertSignal = false;
}
