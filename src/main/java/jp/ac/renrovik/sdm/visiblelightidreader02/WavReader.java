/*
 * A task callback that captures one fixed-length block of 16-bit mono microphone samples. setup
 * opens and starts AudioRecord. loop reads and discards SKIP_WAV_BUFFER_TIME full buffers, fills
 * the buffer once more and marks it recorded. cleanup stops and releases the recorder. The same
 * array is refilled on each run and returned by getWavBuffer.
 */
package jp.ac.renrovik.sdm.visiblelightidreader02;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import jp.ac.renrovik.sdm.visiblelightutil.AsyncLoopTask;
import jp.ac.renrovik.sdm.visiblelightutil.Config;

public class WavReader implements AsyncLoopTask.TaskCallback {
	private static final String TAG = "WavReader";
	/**
	 * With 100 ms per buffer, 10 discarded buffers are 1000 ms of samples.
	 */
	private static final int SKIP_WAV_BUFFER_TIME = 10; // 空読みするバッファの回数
	private static final int RECORDING_DURATION = 100; // 録音時間: ms
	private final Context _context;
	private final Config _config;
	private AudioRecord _audioRecord = null;
	private final short[] _wavBuffer;
	private boolean _isRecorded = false;

	public WavReader(Context context, Config config) {
		_context = context;
		_config = config;
		// 録音するデータを保持するバッファを生成する。
		int wantBuffSize = _config.samplingRate * RECORDING_DURATION / 1000;
		_wavBuffer = new short[wantBuffSize];
	}

	public boolean isRecorded() {
		return _isRecorded;
	}

	@Override
	public void setup() {
		Log.d(TAG, "[setup]");
		// Reset first, so a run that fails does not keep the previous run's flag.
		_isRecorded = false;
		// スレッドの優先度をオーディオ用に上げる。
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		// 録音バッファサイズを得る。
		int minBuffSize = AudioRecord.getMinBufferSize(_config.samplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
		// If getMinBufferSize returns a negative error code, the max falls back to the capture
		// buffer length.
		int buffSize = Math.max(_wavBuffer.length, minBuffSize);
		// AudioRecord を生成する。
		_audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, _config.samplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffSize);
		int audioRecordState = _audioRecord.getState();
		if (audioRecordState == AudioRecord.STATE_UNINITIALIZED) {
			// 録音ができなかった。恐らく RECORD_AUDIO パーミッションがないか、マイクが
			// 存在しないバグのある端末。
			String msg = _context.getString(R.string.exception_audio_record_initialization_failed);
			throw new IllegalStateException(msg);
		}
		// 録音を開始する。
		_audioRecord.startRecording();
	}

	@Override
	public int loop() throws InterruptedException {
		Log.d(TAG, "[loop]");
		int result = 0;
		// 開始直後１秒は空読みする。
		for (int i = 0; i < SKIP_WAV_BUFFER_TIME; ++i) {
			result = fillWavBuffer();
			if (result < 0) {
				return result;
			}
		}
		result = fillWavBuffer();
		// On success the result becomes 1. A negative AudioRecord error code is returned unchanged
		// and leaves _isRecorded false.
		if (result >= 0) {
			_isRecorded = true;
			result = 1;
		}
		return result;
	}

	@Override
	public void cleanup() {
		Log.d(TAG, "[cleanup]");
		if (_audioRecord != null) {
			try {
				_audioRecord.stop();
			} catch (Exception e) {
				// 録音途中で終了した場合に IllegalStateException が発生する場合があるので無視する。
			}
			// Release runs even when stop throws, and clearing the field lets cleanup be called
			// again.
			_audioRecord.release();
			_audioRecord = null;
		}
	}

	public short[] getWavBuffer() {
		return _wavBuffer;
	}

	private int fillWavBuffer() {
		int offset = 0;
		int remain = _wavBuffer.length;
		while (remain > 0) {
			// A short read just advances the position; for example, 1000 of 4410 leaves offset
			// 1000 and remain 3410 for the next read.
			int n = _audioRecord.read(_wavBuffer, offset, remain);
			if (n >= 0) {
				offset += n;
				remain -= n;
			} else {
				// statusError, bad value, invalid operation, dead object
				return n;
			}
		}
		return 0;
	}
}
