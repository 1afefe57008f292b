/*
 * Gives the one fixed location, VisibleLight.wav in the public Downloads directory, that is used
 * to save, attach and delete the recording.
 */
package jp.ac.renrovik.sdm.visiblelightidreader02;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class WavFileManager {
	private static final String WAV_FILE_NAME = "VisibleLight.wav";

	public static File getWavFile() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// WAV データ保存ファイル
		File wavFile = new File(dir, WAV_FILE_NAME);
		return wavFile;
	}

	public static Uri getWavFileUri() {
		File wavFile = getWavFile();
		// A file-scheme URI for the same path.
		Uri wavUri = Uri.fromFile(wavFile);
		return wavUri;
	}
}
