/*
 * A screen that binds to RecordingService, starts a short recording, draws the recorded samples as
 * a waveform, and mails or deletes the saved WAV file. The Record button stays disabled until
 * onServiceConnected supplies the service instance. A click passes a listener whose callbacks
 * re-enable the button, update the state text and redraw the bitmap from the service's WavData.
 * Send and Remove are always switched together by updateSendRemoveButton, which checks the
 * service's recording flag and whether the file exists on disk. onPause stops a recording in
 * progress, and every handler turns exceptions into a toast.
 */
package jp.ac.renrovik.sdm.visiblelightidreader02;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import jp.ac.renrovik.sdm.visiblelightutil.Config;
import jp.ac.renrovik.sdm.visiblelightutil.WavData;

public class RecordingActivity extends Activity {
	private static final String TAG = "RecordingActivity";
	private Config _config;
	private RecordingService _recordingService;
	private ServiceConnection _connection;
	private Button _buttonRecord;
	private Button _buttonSend;
	private Button _buttonRemove;
	private HorizontalScrollView _horzScrollWaveForm;
	private ImageView _imageWaveForm;
	private TextView _textViewState;
	private EditText _editTextDistance;
	/**
	 * The single bitmap the ImageView displays; drawing into it and then calling invalidate() on
	 * the view is how the waveform is refreshed.
	 */
	private WavBitmap _wavBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			Log.d(TAG, "[onCreate]");
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_recording);
			_config = new Config();
			_buttonRecord = (Button) findViewById(R.id.buttonRecord);
			_buttonRecord.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					buttonRecord_onClick();
				}
			});
			_buttonSend = (Button) findViewById(R.id.buttonSend);
			_buttonSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					buttonSend_onClick();
				}
			});
			_buttonRemove = (Button) findViewById(R.id.buttonRemove);
			_buttonRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					buttonRemove_onClick();
				}
			});
			_horzScrollWaveForm = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewWaveForm);
			_imageWaveForm = (ImageView) findViewById(R.id.imageViewWaveForm);
			_wavBitmap = new WavBitmap();
			// The view is given the bitmap only once, so later drawing goes into this same Bitmap
			// object.
			_imageWaveForm.setImageBitmap(_wavBitmap.getBitmap());
			_textViewState = (TextView) findViewById(R.id.textViewState);
			_editTextDistance = (EditText) findViewById(R.id.editTextDistance);
			_connection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					RecordingService.MyBinder binder = (RecordingService.MyBinder) service;
					recordingService_onServiceConnected(name, binder);
				}
				@Override
				public void onServiceDisconnected(ComponentName name) {
					recordingService_onServiceDisconnected(name);
				}
			};
			Intent intent = new Intent(this, RecordingService.class);
			bindService(intent, _connection, Context.BIND_AUTO_CREATE);
			// buttonRecord_onClick does nothing while _recordingService is null, so the button
			// stays off until the connection callback enables it.
			_buttonRecord.setEnabled(false);
			// At this point the service is not yet connected, so Send and Remove depend only on
			// whether the WAV file already exists on disk.
			updateSendRemoveButton();
		} catch (Exception e) {
			showException(e);
		}
	}

	@Override
	public void onDestroy() {
		try {
			Log.d(TAG, "[onDestroy]");
			super.onDestroy();
			// Unbinds whenever onCreate bound, connected or not; the field is cleared first so
			// late callbacks see no service.
			if (_connection != null) {
				_recordingService = null;
				unbindService(_connection);
			}
		} catch (Exception e) {
			showException(e);
		}
	}

	@Override
	public void onPause() {
		try {
			// TODO: Service を終了させないオプションを追加する。
			super.onPause();
			// Leaving the screen cancels a capture in progress, and the service clears its
			// recording flag here as well.
			if (_recordingService != null) {
				_recordingService.stopRecording();
			}
		} catch (Exception e) {
			showException(e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	private void recordingService_onServiceConnected(ComponentName name, RecordingService.MyBinder binder) {
		try {
			_recordingService = binder.getService();
			_buttonRecord.setEnabled(true);
			updateSendRemoveButton();
			_textViewState.setText(R.string.activity_recording_state_ready);
		} catch (Exception e) {
			showException(e);
		}
	}

	private void recordingService_onServiceDisconnected(ComponentName name) {
		_recordingService = null;
		// Send and Remove keep whatever state they had.
		_buttonRecord.setEnabled(false);
		_textViewState.setText(R.string.activity_recording_state_disabled);
	}

	private void recordingService_onRecordingCompleted() {
		try {
			// The listener can fire after onDestroy has cleared the field; this check then skips
			// every UI update, which matters because updateWavBitmap dereferences the service.
			if (_recordingService != null) {
				_buttonRecord.setEnabled(true);
				updateSendRemoveButton();
				_textViewState.setText(R.string.activity_recording_state_recorded);
				updateWavBitmap();
			}
		} catch (Exception e) {
			showException(e);
		}
	}

	private void recordingService_onRecordingError(Exception serviceException) {
		try {
			if (_recordingService != null) {
				_buttonRecord.setEnabled(true);
				updateSendRemoveButton();
				_textViewState.setText(R.string.activity_recording_state_ready);
				// This redraws the WavData the service still holds from an earlier successful
				// recording; if there is none, the blank background from the click stays.
				updateWavBitmap();
			}
			if (serviceException != null) {
				// TODO: Dialog を表示する。
				throw serviceException;
			}
		} catch (Exception e) {
			showException(e);
		}
	}

	private void buttonRecord_onClick() {
		try {
			if (_recordingService != null) {
				_recordingService.startRecording(new RecordingService.EventListener() {
					@Override
					public void onRecordingCompleted() {
						recordingService_onRecordingCompleted();
					}
					@Override
					public void onRecordingError(Exception e) {
						recordingService_onRecordingError(e);
					}
				});
				// While the capture runs, the service's isRecording is already true, so the next
				// call disables Send and Remove as well.
				_buttonRecord.setEnabled(false);
				updateSendRemoveButton();
				_textViewState.setText(R.string.activity_recording_state_recording);
				// 波形表示をバックグランド表示に切り替える。
				_wavBitmap.drawBackground();
				_imageWaveForm.invalidate();
			}
		} catch (Exception e) {
			showException(e);
		}
	}

	private void buttonSend_onClick() {
		try {
			// The file comes from the service's current WavData. It is null when nothing has been
			// recorded during this service's life, even if a file from before exists on disk; in
			// that case only Send is disabled.
			File wavFile = getWavFile();
			if (wavFile == null) {
				_buttonSend.setEnabled(false);
			} else {
				String address = getString(R.string.activity_recording_mail_address);
				String[] addresses = { address };
				String subject = getString(R.string.activity_recording_mail_subject);
				String mailBodyTop = getString(R.string.activity_recording_mail_body);
				String distance = _editTextDistance.getText().toString();
				StringBuilder mailBody = new StringBuilder();
				// The attachment URI is built from WavFileManager's fixed path, not from wavFile.
				Uri attachmentUri = WavFileManager.getWavFileUri();
				mailBody.append(mailBodyTop).append("\n");
				mailBody.append("Manufacturer:").append(Build.MANUFACTURER).append("\n");
				mailBody.append("Model:").append(Build.MODEL).append("\n");
				mailBody.append("VersionRelease:").append(Build.VERSION.RELEASE).append("\n");
				// The distance is sent exactly as typed with "cm" appended; for example, 30
				// becomes "Distance:30cm".
				mailBody.append("Distance:").append(distance).append("cm\n");
				// This reads the activity's own Config instance, not the one the service records
				// with.
				mailBody.append("Polarity:").append((_config.invertSignal ? "Inverse" : "Normal")).append("\n");
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_EMAIL, addresses);
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, mailBody.toString());
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
				String prompt = getString(R.string.activity_recording_choose_mailer);
				startActivity(Intent.createChooser(intent, prompt));
			}
		} catch (Exception e) {
			showException(e);
		}
	}

	private void buttonRemove_onClick() {
		try {
			// The file at the fixed path is deleted whether or not the service holds WavData for
			// it.
			File wavFile = WavFileManager.getWavFile();
			int msgId;
			if (wavFile.exists()) {
				boolean r = wavFile.delete();
				if (r) {
					msgId = R.string.activity_recording_toast_remove_success;
				} else {
					msgId = R.string.activity_recording_toast_remove_error;
				}
			} else {
				msgId = R.string.activity_recording_toast_remove_not_found;
			}
			if (msgId != -1) {
				Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
			}
			updateSendRemoveButton();
		} catch (Exception e) {
			showException(e);
		}
	}

	private File getWavFile() {
		// Returns null when the service is not connected or has not finished a recording.
		File file = null;
		if (_recordingService != null) {
			WavData wavData = _recordingService.getWavData();
			if (wavData != null) {
				file = wavData.getFile();
			}
		}
		return file;
	}

	private void updateWavBitmap() {
		// Scrolls back to the left edge so that the start of the new waveform is visible.
		_horzScrollWaveForm.scrollTo(0, 0);
		// Precondition: _recordingService is non-null; both callers check this first.
		WavData wavData = _recordingService.getWavData();
		if (wavData != null) {
			_wavBitmap.drawWavData(wavData);
			_imageWaveForm.invalidate();
		}
	}

	private void showException(Exception e) {
		Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		e.printStackTrace();
	}

	private void updateSendRemoveButton() {
		// Send and Remove always share one enabled state.
		boolean isEnabled = true;
		// Service に接続する前は _recordingService が null のことがあり得る。
		if ((_recordingService != null) && _recordingService.isRecording()) {
			// 録音中の場合は sendButton と removeButton を無効化する。
			isEnabled = false;
		} else if (!WavFileManager.getWavFile().exists()) {
			// WavFile がない場合は sendButton と removeButton を無効化する。
			isEnabled = false;
		}
		_buttonSend.setEnabled(isEnabled);
		_buttonRemove.setEnabled(isEnabled);
	}
}
