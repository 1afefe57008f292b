/*
 * Drives RecordingActivity under Robolectric against a RecordingService that setUp builds and
 * registers for binding. The WAV file is expected as VisibleLight.wav in the public Downloads
 * folder. record() plays ten warm-up blocks at one level and then a ramp clip, presses Record, and
 * waits for the state text to read recorded. Tests then check the saved file field by field
 * against the WAVE layout, as well as button states, green waveform pixels, the mail chooser
 * intent, removal and its toasts, and recovery when every microphone read throws.
 */
package jp.ac.renrovik.sdm.visiblelightidreader02;

import static jp.ac.renrovik.sdm.visiblelightidreader02.LightSignal.BUFFER_SIZE;
import static jp.ac.renrovik.sdm.visiblelightidreader02.LightSignal.breakMicrophone;
import static jp.ac.renrovik.sdm.visiblelightidreader02.LightSignal.idleUntil;
import static jp.ac.renrovik.sdm.visiblelightidreader02.LightSignal.playToMicrophone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingActivityTest {

	private RecordingService _service;
	private RecordingActivity _activity;
	private File _wavFile;

	@Before
	public void setUp() {
		Application application = RuntimeEnvironment.getApplication();
		// Built directly so that tearDown stops the same instance the activity binds to.
		_service = Robolectric.buildService(RecordingService.class).create().get();
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, RecordingService.class), _service.onBind(null));
		// A device has its Downloads folder already.
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		// The path where the recording is expected to be saved and then removed.
		_wavFile = new File(downloads, "VisibleLight.wav");
		// The activity is created only after binding is registered, so its setup binds to
		// _service.
		_activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Stops any recording left running and removes the microphone source.
		_service.stopRecording();
		ShadowAudioRecord.clearSource();
	}

	private String state() {
		// Returns the state label's text, which reads ready, recording or recorded in these tests.
		return ((TextView) _activity.findViewById(R.id.textViewState)).getText().toString();
	}

	private boolean enabled(int buttonId) {
		return _activity.findViewById(buttonId).isEnabled();
	}

	/** Ten warm-up blocks of one level, then the clip: a ramp. */
	private short[] record() throws Exception {
		// Eleven blocks of 4800 samples each; blocks 0 to 9 hold the constant 1000.
		short[][] blocks = new short[11][BUFFER_SIZE];
		for (int i = 0; i < 10; i++) {
			Arrays.fill(blocks[i], (short) 1000);
		}
		for (int i = 0; i < BUFFER_SIZE; i++) {
			// (i % 400) * 150 - 30000 climbs from -30000 at i = 0 to 29850 at i = 399, and repeats
			// twelve times over 4800 samples.
			blocks[10][i] = (short) ((i % 400) * 150 - 30000);
		}
		playToMicrophone(blocks);
		_activity.findViewById(R.id.buttonRecord).performClick();
		idleUntil(() -> state().equals("recorded"));
		// The tests expect the saved WAV to hold exactly this last block.
		return blocks[10];
	}

	/**
	 * Counts the pixels whose ARGB value matches the given color exactly, across the whole bitmap.
	 */
	private static int countPixels(Bitmap bitmap, int color) {
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				count += (bitmap.getPixel(x, y) == color) ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void recordSavesTheClipAsAWavFileAndDrawsItsWaveform() throws Exception {
		assertNotNull(_activity.getPackageManager().resolveService(new Intent(_activity, RecordingService.class), 0));
		assertEquals("ready", state());
		assertTrue(enabled(R.id.buttonRecord));
		assertFalse(enabled(R.id.buttonSend));
		ImageView waveForm = (ImageView) _activity.findViewById(R.id.imageViewWaveForm);
		Bitmap bitmap = ((BitmapDrawable) waveForm.getDrawable()).getBitmap();
		// Before any recording, the waveform holds no green pixels.
		assertEquals(0, countPixels(bitmap, Color.GREEN));

		short[] clip = record();

		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(_wavFile.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// A 44-byte header plus 4800 two-byte samples, 9644 bytes in all.
		assertEquals(44 + 2 * 4800, wav.limit());
		byte[] tag = new byte[4];
		wav.get(tag);
		assertEquals("RIFF", new String(tag, "US-ASCII"));
		// The RIFF size is 9644 minus 8 bytes for the tag and the size field itself, which is
		// 9636.
		assertEquals(36 + 2 * 4800, wav.getInt());
		wav.get(tag);
		assertEquals("WAVE", new String(tag, "US-ASCII"));
		wav.get(tag);
		assertEquals("fmt ", new String(tag, "US-ASCII"));
		assertEquals(16, wav.getInt());
		assertEquals(1, wav.getShort());
		assertEquals(1, wav.getShort());
		// 48000 Hz, mono, 16-bit gives a byte rate of 48000 * 2 = 96000 and a block align of 2.
		assertEquals(48000, wav.getInt());
		assertEquals(96000, wav.getInt());
		assertEquals(2, wav.getShort());
		assertEquals(16, wav.getShort());
		wav.get(tag);
		assertEquals("data", new String(tag, "US-ASCII"));
		assertEquals(2 * 4800, wav.getInt());
		short[] samples = new short[4800];
		// The short view starts at the current position, 44, and keeps the little-endian order.
		wav.asShortBuffer().get(samples);
		assertArrayEquals(clip, samples);

		assertTrue(enabled(R.id.buttonRecord));
		assertTrue(enabled(R.id.buttonSend));
		assertTrue(enabled(R.id.buttonRemove));
		// The bitmap fetched before recording is checked again, so the waveform must be drawn into
		// that same bitmap.
		assertTrue(countPixels(bitmap, Color.GREEN) > 1000);
	}

	@Test
	public void sendOffersTheClipToAMailerWithTheDistanceInItsBody() throws Exception {
		record();
		((EditText) _activity.findViewById(R.id.editTextDistance)).setText("35");
		_activity.findViewById(R.id.buttonSend).performClick();

		Intent chooser = shadowOf(_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(_activity.getString(R.string.activity_recording_choose_mailer),
				chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("message/rfc822", send.getType());
		assertArrayEquals(new String[] { _activity.getString(R.string.activity_recording_mail_address) },
				send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(_activity.getString(R.string.activity_recording_mail_subject),
				send.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("\nDistance:35cm\n"));
		assertTrue(body, body.contains("\nPolarity:Normal\n"));
		// The attachment must be a file Uri pointing to the saved WAV.
		assertEquals(Uri.fromFile(_wavFile), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void removeDeletesTheClipAndThenFindsNone() throws Exception {
		record();
		_activity.findViewById(R.id.buttonRemove).performClick();
		assertFalse(_wavFile.exists());
		assertEquals(_activity.getString(R.string.activity_recording_toast_remove_success),
				ShadowToast.getTextOfLatestToast());
		assertFalse(enabled(R.id.buttonSend));
		assertFalse(enabled(R.id.buttonRemove));

		// A second remove finds no file and shows the not-found toast instead.
		_activity.findViewById(R.id.buttonRemove).performClick();
		assertEquals(_activity.getString(R.string.activity_recording_toast_remove_not_found),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMicrophoneThatFailsToastsItsMessageAndIsReadyAgain() throws Exception {
		breakMicrophone("microphone lost");
		_activity.findViewById(R.id.buttonRecord).performClick();
		// The state reads recording right after the click, before the failing read has been
		// handled.
		assertEquals("recording", state());

		// After the failure the screen returns to ready, and no WAV file is left.
		idleUntil(() -> state().equals("ready"));
		assertEquals("microphone lost", ShadowToast.getTextOfLatestToast());
		assertTrue(enabled(R.id.buttonRecord));
		assertFalse(_wavFile.exists());
	}
}
