package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

public class SignalPatternDefinition
{
	/**
	 * パターン定義
	 */
    public static final String PATTERN_PREAMBLE = "111111111111111000000000000000000000000000000000000000000000";

    /**
     * Each 4PPM symbol is 20 samples split into four 5-sample slots; the single high slot's
     * position encodes the two bits.
     */
    public static final String PATTERN_00       = "11111000000000000000";
    public static final String PATTERN_01       = "00000111110000000000";
    public static final String PATTERN_10       = "00000000001111100000";
    public static final String PATTERN_11       = "00000000000000011111";
    
    public static final int PREAMBLE_SAMPLE_SIZE = 60; //PATTERN_PREAMBLE.length()と一致しなければならない
    public static final int FOUR_PPM_SAMPLE_SIZE = 20; //PATTERN_00, 01, 10, 11.length()と一致しなければならない


	/**
	 * パターンごとの重み
	 */
	public static final String WEIGHT_PREAMBLE = "LMHHHHHHHHHHHMLLMHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHML";
	/**
	 * Weight strings align sample by sample with the pattern above and must keep the same length;
	 * H, M and L select the high, middle and low weights in Config.
	 */
	public static final String WEIGHT_00 =       "LMHMLLMHHHHHHHHHHHML";
	public static final String WEIGHT_01 =       "LMHMLLMHMLLMHHHHHHML";
	public static final String WEIGHT_10 =       "LMHHHHHHMLLMHMLLMHML";
	public static final String WEIGHT_11 =       "LMHHHHHHHHHHHMLLMHML";
   
}
