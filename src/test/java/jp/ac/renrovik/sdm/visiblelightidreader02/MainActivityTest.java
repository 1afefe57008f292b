/*
 * Drives MainActivity under Robolectric against a ReceiveService that setUp creates and registers,
 * so that binding to that service returns its binder. Tests feed the shadow microphone through
 * LightSignal and click the start and stop buttons. They then wait with idleUntil while results
 * from the worker thread reach the main looper. Afterwards they check which buttons are enabled,
 * the indicator drawable, the rows of the frame list, toasts, started activities and the About
 * dialog. tearDown stops receiving and clears the microphone source after every test.
 */
package jp.ac.renrovik.sdm.visiblelightidreader02;

import static jp.ac.renrovik.sdm.visiblelightidreader02.LightSignal.breakMicrophone;
import static jp.ac.renrovik.sdm.visiblelightidreader02.LightSignal.buffer;
import static jp.ac.renrovik.sdm.visiblelightidreader02.LightSignal.frameBody;
import static jp.ac.renrovik.sdm.visiblelightidreader02.LightSignal.idleUntil;
import static jp.ac.renrovik.sdm.visiblelightidreader02.LightSignal.playToMicrophone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application _application;
	private ReceiveService _service;

	@Before
	public void setUp() {
		_application = RuntimeEnvironment.getApplication();
		// The service is built directly, so the test holds the same instance the activity binds to
		// and can read its state.
		_service = Robolectric.buildService(ReceiveService.class).create().get();
		shadowOf(_application).setComponentNameAndServiceForBindService(
				new ComponentName(_application, ReceiveService.class), _service.onBind(null));
	}

	@After
	public void tearDown() {
		// Stops any receiving a test left running, then removes the microphone source that the
		// test installed.
		_service.stopReceiving();
		ShadowAudioRecord.clearSource();
	}

	private MainActivity launch() {
		// Uses the package's launch intent, so the test also checks that the launcher entry is
		// MainActivity. setup runs the lifecycle through resume.
		Intent intent = _application.getPackageManager().getLaunchIntentForPackage(_application.getPackageName());
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static void assertIndicator(MainActivity activity, int drawableId) {
		ImageView indicator = (ImageView) activity.findViewById(R.id.imageViewIndicator);
		// Compares the resource id the current drawable was created from, not the image itself.
		assertEquals(drawableId, shadowOf(indicator.getDrawable()).getCreatedFromResId());
	}

	private static void assertButtons(MainActivity activity, boolean start, boolean stop) {
		assertEquals(start, activity.findViewById(R.id.buttonStartService).isEnabled());
		assertEquals(stop, activity.findViewById(R.id.buttonStopService).isEnabled());
	}

	private static String rowText(ListView list, int position, int textViewId) {
		// Builds a new row view from the adapter, passing no view to reuse.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(textViewId)).getText().toString();
	}

	@Test
	public void launcherStartsMainActivityWhichEnablesStartOnceTheServiceIsBound() {
		// After create alone, both buttons are disabled. The full setup in launch is what enables
		// start.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		assertButtons(activity, false, false);
		assertIndicator(activity, R.drawable.stop);

		assertNotNull(_application.getPackageManager().resolveService(new Intent(activity, ReceiveService.class), 0));
		activity = launch();
		assertButtons(activity, true, false);
		assertIndicator(activity, R.drawable.stop);
	}

	@Test
	public void startListsEachReceivedFrameAndLightsTheIndicator() throws Exception {
		// Sends two good frames in one buffer: type 0x0a with payload starting at 0x01, and type
		// 0xc3 with payload starting at 0xf0.
		playToMicrophone(buffer(false, frameBody(0x0a, 0x01, false), frameBody(0xc3, 0xf0, false)));
		MainActivity activity = launch();
		activity.findViewById(R.id.buttonStartService).performClick();

		Notification notification = shadowOf(_service).getLastForegroundNotification();
		assertNotNull(notification);
		assertEquals(R.drawable.ic_reading_service, notification.getSmallIcon().getResId());
		assertButtons(activity, false, true);
		final ListView list = (ListView) activity.findViewById(R.id.listViewFrame);
		// Frames reach the list from a worker thread through the main looper, so the looper is
		// idled until both rows exist.
		idleUntil(() -> list.getAdapter().getCount() >= 2);

		assertEquals(2, list.getAdapter().getCount());
		assertTrue(rowText(list, 0, R.id.textViewFrameListItemDate).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("0a", rowText(list, 0, R.id.textViewFrameListItemFrameType));
		// frameBody sets payload byte i to 0x01 + i * 0x11, giving 01, 12, ..., f0 and then 0x100
		// truncated to 00. The row lists the sixteen bytes from last to first.
		assertEquals("00 ef de cd bc ab 9a 89 78 67 56 45 34 23 12 01",
				rowText(list, 0, R.id.textViewFrameListItemPayload));
		assertEquals("c3", rowText(list, 1, R.id.textViewFrameListItemFrameType));
		// Starting from 0xf0, the bytes run f0, 01 (0x101 truncated), 12, ..., ef, and are shown
		// reversed.
		assertEquals("ef de cd bc ab 9a 89 78 67 56 45 34 23 12 01 f0",
				rowText(list, 1, R.id.textViewFrameListItemPayload));
		assertIndicator(activity, R.drawable.received);
		// The indicator reads received right after the frames and must fall back to notreceived
		// once a second of looper time has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertIndicator(activity, R.drawable.notreceived);
	}

	@Test
	public void stopEndsReceivingAndBringsTheButtonsBackToIdle() throws Exception {
		// With no buffers, the microphone returns only zero samples, so no frame is received.
		playToMicrophone();
		MainActivity activity = launch();
		activity.findViewById(R.id.buttonStartService).performClick();
		// The state changes during the click itself, with no looper idling.
		assertEquals(ReceiveService.State.RECEIVING, _service.getState());

		activity.findViewById(R.id.buttonStopService).performClick();
		// IDLE is reported after the worker stops, so the test waits for it.
		idleUntil(() -> _service.getState() == ReceiveService.State.IDLE);
		assertButtons(activity, true, false);
		assertIndicator(activity, R.drawable.stop);
	}

	@Test
	public void receivingStartedAgainBeforeTheStopIsReportedKeepsRunningUntilStopped() throws Exception {
		playToMicrophone();
		MainActivity activity = launch();
		activity.findViewById(R.id.buttonStartService).performClick();
		// Stop and start run back to back before the main looper handles anything posted. The late
		// report of the stop must not end the new session.
		_service.stopReceiving();
		_service.startReceiving();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ReceiveService.State.RECEIVING, _service.getState());
		assertButtons(activity, false, true);

		activity.findViewById(R.id.buttonStopService).performClick();
		idleUntil(() -> _service.getState() == ReceiveService.State.IDLE);
	}

	@Test
	public void aMicrophoneThatFailsLeavesTheStateErrorAndToastsItsMessage() throws Exception {
		// Every read throws an IllegalStateException carrying this message, so receiving fails on
		// its first read.
		breakMicrophone("microphone lost");
		MainActivity activity = launch();
		activity.findViewById(R.id.buttonStartService).performClick();

		idleUntil(() -> _service.getState() == ReceiveService.State.ERROR);
		assertEquals("microphone lost", ShadowToast.getTextOfLatestToast());
		// In ERROR neither button is enabled.
		assertButtons(activity, false, false);
	}

	@Test
	public void measurementButtonAndRecordMenuItemOpenTheRecordingScreen() {
		MainActivity activity = launch();
		activity.findViewById(R.id.buttonVisibleLightMeasurement).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RecordingActivity.class.getName(), intent.getComponent().getClassName());
		// The started intent must resolve, which means RecordingActivity is declared in the
		// manifest.
		assertNotNull(activity.getPackageManager().resolveActivity(intent, 0));

		// The menu item must open the same screen as the button.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_record));
		assertEquals(RecordingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutMenuItemShowsTheVersionNameFromTheManifest() throws Exception {
		MainActivity activity = launch();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.about_title), shadowOf(dialog).getTitle().toString());
		String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		// The manifest's versionName is 1.0, and the dialog must show exactly that string.
		assertEquals("1.0", versionName);
		assertEquals(versionName, ((TextView) dialog.findViewById(R.id.textViewAboutVersion)).getText().toString());
		assertEquals(activity.getString(R.string.about_copyrihgt),
				((TextView) dialog.findViewById(R.id.textViewCopyright)).getText().toString());
	}
}
