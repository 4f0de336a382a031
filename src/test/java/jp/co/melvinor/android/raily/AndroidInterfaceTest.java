package jp.co.melvinor.android.raily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jp.co.cyroRia.FPTsukuren1412.AndroidInterface1412;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

/** The jobs of both activities, through the Unity stand-in's log and Robolectric's shadows. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AndroidInterfaceTest {
	/**
	 * The class itself is the display name, so each result shows which activity it ran against.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> activities() {
		// Each row is one constructor argument list, so two rows run every test twice.
		return Arrays.asList(new Object[][] {
				{AndroidInterfaceCapTsukuren1412.class}, {AndroidInterface1412.class}});
	}

	private final Class<? extends Activity> activityClass;
	private ActivityController<? extends Activity> controller;
	private AudioManager audio;

	public AndroidInterfaceTest(Class<? extends Activity> activityClass) {
		this.activityClass = activityClass;
	}

	private Activity launch(boolean headsetIn) {
		controller = Robolectric.buildActivity(activityClass);
		// The activity is built but not yet created, so the headset state set next is what its
		// creation reads.
		audio = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
		audio.setWiredHeadsetOn(headsetIn);
		// setup runs create, start and resume; focus is given after it because messages reach
		// Unity only while the window has focus.
		controller.setup().windowFocusChanged(true);
		// Drops startup messages, so sent() reports only what the test itself triggers.
		ShadowLog.clear();
		return controller.get();
	}

	/** Sends a headset broadcast with the plug state {@code in} after waiting {@code millis}. */
	private static void plug(long millis, boolean in) throws InterruptedException {
		// With 80 ms the broadcast falls outside the 50 ms drop window of the previous one; with
		// 10 ms or 0 ms it falls inside.
		Thread.sleep(millis);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0));
		// sendBroadcast only queues delivery on the main looper; idling runs the receiver before
		// plug returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What "SoundEnvInterface" was told since the last call. */
	private static List<String> sent() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			messages.add(item.msg);
		}
		// Clearing after reading means each call returns only the messages since the previous
		// call, and an empty list if nothing new came.
		ShadowLog.clear();
		return messages;
	}

	private static String message(String method, String argument) {
		return "SoundEnvInterface " + method + " \"" + argument + "\"";
	}

	private static final String OUT = message("OnHeadPhonePluggedOut", "");
	private static final String IN = message("OnHeadPhonePluggedIn", "");

	@Test
	public void launchReadsHeadsetFromHardware() throws InterruptedException {
		launch(true);
		// Only one OUT shows the start state was read as plugged in; a start state of unplugged
		// would make this a repeat and send nothing.
		plug(80, false);
		assertEquals(Arrays.asList(OUT), sent());
	}

	@Test
	public void resumeRereadsHeadset() throws InterruptedException {
		launch(true);
		controller.pause();
		// The headset is removed while paused, so only a re-read on resume makes the next plug-in
		// a change that sends IN.
		audio.setWiredHeadsetOn(false);
		controller.resume().windowFocusChanged(true);
		plug(80, true);
		assertEquals(Arrays.asList(IN), sent());
	}

	@Test
	public void headsetBroadcastsFollowPlugStateAndTellUnityOnlyWithFocus()
			throws InterruptedException {
		launch(false);
		// Like the sticky broadcast on registration, a repeated state changes nothing.
		plug(80, false);
		plug(80, true);
		plug(80, false);
		// Without focus nothing is sent, but the plug state is still followed: 113 leaves it
		// plugged in, so 116 is a change.
		controller.windowFocusChanged(false);
		plug(80, true);
		plug(80, false);
		plug(80, true);
		assertEquals(Arrays.asList(IN, OUT), sent());
		controller.windowFocusChanged(true);
		plug(80, false);
		// Each broadcast within 50 ms of the last one, counted or not, is dropped.
		long end = System.currentTimeMillis() + 120;
		// The loop runs 120 ms, more than twice the window, so it passes only if every dropped
		// broadcast also restarts the window.
		while (System.currentTimeMillis() < end) {
			plug(10, true);
		}
		// The dropped plug-ins left the state unplugged, so this is a repeat and only 123 sends.
		plug(80, false);
		plug(80, true);
		assertEquals(Arrays.asList(OUT, IN), sent());
	}

	@Test
	public void volumeKeysSetAlarmToMusicPlusOneWithinMaximum() {
		Activity activity = launch(false);
		ShadowAudioManager shadowAudio = shadowOf(audio);
		// Sets the maximum that the alarm volume is capped at.
		shadowAudio.setStreamMaxVolume(15);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// Music at 15 plus one is 16, capped to 15; the down key is handled like the up key.
		assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		String pressed = message("OnVolumeButtonPressed", "");
		assertEquals(Arrays.asList(pressed, pressed), sent());

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// Other keys change neither the alarm volume, though music is now 3, nor the messages.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(Arrays.asList(), sent());
	}

	@Test
	public void audioFocusAndUnmuteActOnMusic() throws Exception {
		Activity activity = launch(false);
		// Called by reflection because the parameter is only known as some Activity subclass.
		activityClass.getMethod("setAudioFocus").invoke(activity);
		ShadowAudioManager.AudioFocusRequest request = shadowOf(audio).getLastAudioFocusRequest();
		assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);

		// Muting first makes the check show that SetMuteOFF itself unmutes music.
		shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, true);
		activityClass.getMethod("SetMuteOFF").invoke(activity);
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void popUpClosesOnlyByItsButtonsAndSendsTheirResult() throws Exception {
		Activity activity = launch(false);
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
				DialogInterface.BUTTON_NEGATIVE};
		for (int i = 0; i < buttons.length; i++) {
			// GeneratePop is called off the main thread; the idle after join runs what it left on
			// the main looper, so the dialog exists before it is checked.
			Thread unity = new Thread(() -> {
				try {
					activityClass.getMethod("GeneratePop", String.class, String.class, String.class,
							String.class, String.class).invoke(activity, "Title", "Message", "Yes", "No", "Next");
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			});
			unity.start();
			unity.join();
			shadowOf(Looper.getMainLooper()).idle();
			// Each pass opens a new dialog, and this returns the newest.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			ShadowAlertDialog shadowDialog = shadowOf(dialog);
			assertEquals("Title", shadowDialog.getTitle().toString());
			assertEquals("Message", shadowDialog.getMessage().toString());
			assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
			assertEquals("Next", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			// Neither back nor an outside touch closes it, so only the buttons end it.
			assertFalse(shadowDialog.isCancelable());
			assertFalse(shadowDialog.isCancelableOnTouchOutside());

			dialog.getButton(buttons[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The button's index is the result: positive sends "0", neutral "1", negative "2".
			assertEquals(Arrays.asList(message("SetResult", String.valueOf(i))), sent());
		}
	}

	@Test
	public void onlyAndroidInterface1412LogsHeadsetFlag() throws InterruptedException {
		// Built without launch(), so the headset keeps its default and the log is not cleared, and
		// startup lines count.
		controller = Robolectric.buildActivity(activityClass);
		controller.setup().windowFocusChanged(true);
		plug(80, true);
		// Comes with no wait, so it is dropped and the key press follows the plugged-in state.
		plug(0, false);
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		List<String> logged = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidInterface")) {
			logged.add(item.msg);
		}
		// The other activity logs nothing under this tag.
		List<String> expected = activityClass == AndroidInterface1412.class
				? Arrays.asList("first true", "first true", "isHeadPhonePluggedOut true",
						"Button isHeadPhonePluggedOut false")
				: Arrays.asList();
		assertEquals(expected, logged);
	}
}
