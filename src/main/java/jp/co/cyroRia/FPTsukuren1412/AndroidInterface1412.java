/*
 * Bridges the Android audio system and native dialogs to a Unity object named SoundEnvInterface.
 * onCreate gets the AudioManager, registers a receiver for headset plug broadcasts and reads the
 * starting plug state into isHeadPhonePluggedOut. onResume re-reads that flag, and onDestroy
 * unregisters the receiver. The receiver and onKeyDown share the flag and the AudioManager, and
 * they report to Unity through UnityPlayer.UnitySendMessage. The public methods for audio focus,
 * unmuting and three-button dialogs return nothing to Unity except the SetResult messages from
 * dialog buttons.
 */
package jp.co.cyroRia.FPTsukuren1412;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class AndroidInterface1412 extends UnityPlayerActivity {
	/** インスタンス */
	private static AndroidInterface1412 mInstans = null;
	/** 音量設定クラス */
	private AudioManager mAudioManager;
	/** ブロードキャスト */
	public BroadcastReceiver mReceiver;
	/** ヘッドフォンが抜けているかどうか */
	private boolean isHeadPhonePluggedOut = false;
	/**
	 * Time of the last headset broadcast, in milliseconds; it starts at construction, so a
	 * broadcast within 50 ms of object creation is also dropped.
	 */
	private long oldTime = System.currentTimeMillis();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mInstans = this;

		super.onCreate(savedInstanceState);
		mAudioManager = (AudioManager) super.getSystemService(Context.AUDIO_SERVICE);
		// The receiver is registered before the flag is read, both once per activity instance, and
		// onDestroy undoes the registration.
		initializeBroadCastReceiver();

		// The flag is true when no wired headset is reported, so a plugged-in headset gives false.
		isHeadPhonePluggedOut = mAudioManager.isWiredHeadsetOn() == false;
		if (isHeadPhonePluggedOut) {
			Log.d("AndroidInterface", "first true");
		} else {
			Log.d("AndroidInterface", "first false");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the plug state on every resume so the flag matches the device when the activity
		// comes back; Unity gets no message for this resync.
		initHeadPhonePluggedOut();
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration made in onCreate, since mReceiver is only assigned there.
		super.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * オーディオフォーカスを定義
	 * 第2引数では音の種類を定義(MUSICを定義)<br>
	 * 第3引数で他の音声とは共存せず1つの音が鳴っているときは止めるように設定("1"を定義)
	 */
	public void setAudioFocus() {
		// With a null listener, losses of focus are not reported back; restoreAudioFocus abandons
		// using the same null listener.
		mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	/**
	 * オーディオフォーカスを解除して他のアプリのサウンドと共存可能にする。
	 */
	public void restoreAudioFocus() {
		mAudioManager.abandonAudioFocus(null);
	}
	/**
	 * ヘッドフォンが刺さっているかどうか確認を行う。
	 */
	public void initHeadPhonePluggedOut() {
		isHeadPhonePluggedOut = mAudioManager.isWiredHeadsetOn() == false;
		if (isHeadPhonePluggedOut) {
			Log.d("AndroidInterface", "first true");
		} else {
			Log.d("AndroidInterface", "first false");
		}
	}
	/** ヘッドフォンの抜き差しを受け取るBroadcastReceiverを登録する */
	private void initializeBroadCastReceiver() {
		this.mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				long newTime = System.currentTimeMillis();
				// 50ms以内に続けて届いた通知は無視する
				if ((newTime - oldTime) < 50) {
					// oldTime moves even on a dropped notification, so a run of notifications each
					// under 50 ms apart is dropped as a whole.
					oldTime = newTime;
					return;
				}
				oldTime = newTime;
				if (isHeadPhonePluggedOut) {
					Log.d("AndroidInterface", "isHeadPhonePluggedOut true");
				} else {
					Log.d("AndroidInterface", "isHeadPhonePluggedOut false");
				}
				// A notification that repeats the current plug state, like the sticky one sent on
				// registration, changes nothing.
				if ((intent.getIntExtra("state", 0) == 0) == isHeadPhonePluggedOut) {
					return;
				}
				// Any other accepted notification flips the flag, and Unity is told only while the
				// window has focus.
				if (UnityPlayer.currentActivity.hasWindowFocus() && !isHeadPhonePluggedOut) {
					isHeadPhonePluggedOut = true;
					UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnHeadPhonePluggedOut", "");
				} else if (UnityPlayer.currentActivity.hasWindowFocus() && isHeadPhonePluggedOut) {
					isHeadPhonePluggedOut = false;
					UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnHeadPhonePluggedIn", "");
				} else {
					isHeadPhonePluggedOut = !isHeadPhonePluggedOut;
				}
			}
		};

		/** イヤホンが挿されたら、アプリ側に何か送られるのでそのActionを受け取れるようにする */
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		super.registerReceiver(mReceiver, filter);
	}
	
	/** 
	 * 消音を解除する 
	 */
	public void SetMuteOFF() {
		// Only the music stream is unmuted; nothing in this class mutes it.
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}
	/**
	 * ボリュームボタンをキャッチし、アラームの音量を音楽の音量+1に設定して
	 * Unity側へ通知する。
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		boolean result;
		if (isHeadPhonePluggedOut) {
			Log.d("AndroidInterface", "Button isHeadPhonePluggedOut true");
		} else {
			Log.d("AndroidInterface", "Button isHeadPhonePluggedOut false");
		}

		
		switch (keycode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Both volume keys act alike: the alarm volume is set from the music volume read here,
			// before the event reaches super.onKeyDown.
			int nowVolIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVolIndex = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
			// Clamps so the alarm index never exceeds the music maximum: music 15 of max 15
			// becomes 14, giving alarm 15, while music 3 gives alarm 4.
			if (nowVolIndex+1 > maxVolIndex) {
				nowVolIndex = maxVolIndex -1;
			}
			
			// Flag value 0 asks for no volume UI or sound for this change.
			mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, nowVolIndex+1, 0);
			UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnVolumeButtonPressed", "");
			// The key still goes to super.onKeyDown, so whether it is consumed is left to the base
			// class.
			result = super.onKeyDown(keycode, event);
			break;
		default:
			result = super.onKeyDown(keycode, event);
		}
		return result;
	}
	
	/**
	 * ポップアップの作成（最大３択用）
	 */
	public void GeneratePop(String title, String mess, String yes, String no, String nextNo) {
		final Activity activity = UnityPlayer.currentActivity;
		// Dialogs are built on the UI thread, so the whole build is posted there; this method
		// returns at once and the choice arrives later as a SetResult message.
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				DialogInterface.OnClickListener listener_exit = new
						DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "0");//SoundEnvInterfaceオブジェクトのSetResultに引数「"0"」を送る。（"0"は文字列）
					}
				};
				DialogInterface.OnClickListener listener_next = new
						DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "1");//SoundEnvInterfaceオブジェクトのSetResultに引数「"1"」を送る。（"1"は文字列）
					}
				};
				DialogInterface.OnClickListener listener_other = new
						DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog_other,int which) {
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "2");//SoundEnvInterfaceオブジェクトのSetResultに引数「"2"」を送る。（"2"は文字列）
					}
				};
				// Positive, neutral and negative buttons report "0", "1" and "2" in that order.
				AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(mess)
				.setPositiveButton(yes, listener_exit)
				.setNeutralButton(no, listener_next)  
				.setNegativeButton(nextNo, listener_other)
				.show();
				
				//領域外のタッチ無効、backボタン無効化
				dialog.setCanceledOnTouchOutside(false);
				// With both cancel paths off, the user can close the dialog only through one of
				// its buttons.
				dialog.setCancelable(false);
			}
		});
		
	}
}
