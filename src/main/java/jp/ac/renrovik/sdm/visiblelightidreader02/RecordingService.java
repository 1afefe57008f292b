/*
 * A bound service that runs one short microphone capture by driving WavReader on an AsyncLoopTask
 * and saves the result as a WAV file. startRecording stores the caller's listener, starts the task
 * and puts the service in the foreground with a notification. When the task ends,
 * recordingTask_onEnd leaves the foreground and, unless the task was cancelled, either reports the
 * worker's exception or saves the captured buffer to WavFileManager's path and reports completion.
 * The latest WavData is kept for getWavData.
 */
package jp.ac.renrovik.sdm.visiblelightidreader02;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import jp.ac.renrovik.sdm.visiblelightutil.AsyncLoopTask;
import jp.ac.renrovik.sdm.visiblelightutil.Config;
import jp.ac.renrovik.sdm.visiblelightutil.WavData;

public class RecordingService extends Service {
	private static final String TAG = "RecordingService";
	private final IBinder _binder = new MyBinder();
	private Config _config;
	private WavReader _wavReader;
	private AsyncLoopTask _recordingTask;
	/**
	 * Replaced on each startRecording call; recordingTask_onEnd calls it without a null check.
	 */
	private EventListener _listener;
	private WavData _wavData;
	/**
	 * Set true by startRecording and cleared by stopRecording or when the task ends.
	 */
	private boolean _isRecording = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Activity と接続するときに使う。bindService で設定する。
		return _binder;
	}

	@Override
	public void onCreate() {
		try {
			Log.d(TAG, "[onCreate]");
			super.onCreate();
			_config = new Config();
			_wavReader = new WavReader(this, _config);
			AsyncLoopTask.EventListener asyncLoopTaskEventListener = new AsyncLoopTask.EventListener() {
				@Override
				public void onAsyncLoopTaskEnd() {
					recordingTask_onEnd();
				}
			};
			// The task is created once here and is started again by each startRecording call.
			_recordingTask = new AsyncLoopTask("WavReader", _wavReader, asyncLoopTaskEventListener);
		} catch (Exception e) {
			showException(e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "[onStartCommand]");
		// START_STICKY: システムは、サービスを再作成して、onStartCommand() を呼び出す。
		// しかし、最後の Intent を再送信しない。
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			Log.d(TAG, "[onDestroy]");
			super.onDestroy();
			if (_recordingTask != null) {
				_recordingTask.cancel();
			}
		} catch (Exception e) {
			showException(e);
		}
	}

	// Activity と結合するときに使う。
	public class MyBinder extends Binder {
		public RecordingService getService() {
			return RecordingService.this;
		}
	}

	public boolean isRecording() {
		return _isRecording;
	}

	public void startRecording(EventListener listener) {
		_listener = listener;
		_recordingTask.startAsync();
		_isRecording = true;
		Notification notification = createNotification();
		// The service stays in the foreground with notification id 1 for the length of the
		// capture; recordingTask_onEnd removes it.
		startForeground(1, notification);
	}

	public void stopRecording() {
		_recordingTask.cancel();
		_isRecording = false;
	}

	public void recordingTask_onEnd() {
		try {
			_isRecording = false;
			stopForeground(true);
			final boolean isCanceled = _recordingTask.isCanceled();
			// A cancelled run, from stopRecording or onDestroy, reports nothing to the listener:
			// neither completion nor error.
			if (!isCanceled) {
				Exception recordingTaskException = _recordingTask.getWorkerThreadException();
				if (recordingTaskException != null) {
					throw recordingTaskException;
				} else if (_wavReader.isRecorded()) {
					WavData wavData = new WavData(_config.samplingRate, _wavReader.getWavBuffer());
					File wavFile = WavFileManager.getWavFile();
					wavData.saveAs(wavFile);
					// This is assigned only after saveAs succeeds, so a failed save leaves
					// getWavData returning the previous recording.
					_wavData = wavData;
					_listener.onRecordingCompleted();
				}
			}
		} catch (Exception e) {
			// Worker exceptions, save failures and stopForeground errors all reach the listener
			// through this path.
			_listener.onRecordingError(e);
		}
	}

	public WavData getWavData() {
		return _wavData;
	}

	private void showException(Exception e) {
		Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		e.printStackTrace();
	}

	private Notification createNotification() {
		String contentTitle = getString(R.string.recording_service_notification_title);
		String contentText = getString(R.string.recording_service_notification_text);
		// 通知ステータスバーをタップした時に呼び出す Activity のインテントを生成する。
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_reading_service);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setContentIntent(contentIntent);
		Notification notification = builder.build();
		return notification;
	}

	public interface EventListener {
		public void onRecordingCompleted();
		public void onRecordingError(Exception serviceException);
	}
}
