/*
 * Captures microphone audio into raw signal buffers for the demodulator. setup raises the thread
 * to urgent audio priority and replaces any existing recorder with a new mono 16-bit PCM
 * AudioRecord at the configured rate, then starts recording. loop fills one whole pool buffer per
 * call and queues it. cleanup stops and releases the recorder. loop uses the recorder without a
 * null check, so setup must run before loop.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import jp.ac.renrovik.sdm.visiblelightutil.AsyncLoopTask;
import jp.ac.renrovik.sdm.visiblelightutil.Config;

/*
 * 音声入力タスク
 */
public class RawDataReader implements AsyncLoopTask.TaskCallback {

	private static final String TAG = "RawDataReader";

	private final Config _config;
	private final RawSignalBufferPool _rawSignalBufferPool;

	private AudioRecord _audioRecord;

	public RawDataReader(Config config, RawSignalBufferPool rawSignalBufferPool) {
		_config = config;
		_rawSignalBufferPool = rawSignalBufferPool;
		_audioRecord = null;
	}

	@Override
	public void setup() {
		// 音声レコーダーの優先度をあげる
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		// AudioRecord構築
		if (_audioRecord != null) {
			// すでに生成済みならば、念の為、一旦リリース
			_audioRecord.release();
			_audioRecord = null;
		}
		// The requested size is the larger of the platform minimum and rawDataBufferSize.
		int buffSize = AudioRecord.getMinBufferSize(_config.samplingRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (buffSize < _config.rawDataBufferSize) {
			// バッファサイズはコンフィグの値以上にする
			buffSize = _config.rawDataBufferSize;
		}
		_audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				_config.samplingRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, buffSize);
		_audioRecord.startRecording();

	}

	@Override
	public int loop() throws InterruptedException {
		// 音声入力バッファを取得
		final short[] rawSignal = _rawSignalBufferPool.getWritableBuffer();

		int read = 0;
		int pos = 0;
		int remain = rawSignal.length - pos;
		// AudioRecord.read can return fewer samples than requested, so reads repeat until the
		// buffer is full.
		while (remain > 0) {

			// A negative result is an error code. The buffer goes back to the free stack, so the
			// demodulator never sees partial data, and the code is returned to the loop task.
			if ((read = _audioRecord.read(rawSignal, pos, remain)) < 0) {
				// 音声入力に失敗したら_bufferをフリーへ
				_rawSignalBufferPool.freeBuffer(rawSignal);
				return read;
			}
			pos += read;
			remain -= read;
		}

		// 音声入力バッファをコンシュマに引き渡し
		_rawSignalBufferPool.putReadableBuffer(rawSignal);

		return 0;
	}

	@Override
	public void cleanup() {
		// Errors from stop or release are swallowed; release runs even when stop throws.
		try {
			if (_audioRecord != null) {
				try {
					_audioRecord.stop();
				} finally {
					_audioRecord.release();
					_audioRecord = null;
				}
			}
		} catch (Exception e) {
			// エラーは無視する
		}
	}

}
