package jp.ac.renrovik.sdm.visiblelightidreader02;

/**
 * 定数などの定義
 *
 */
public class Constants {

	/** 計測のWAVファイル名 */
	public static final String WAV_FILE_NAME = "VisibleLight.wav";
}
