/*
 * Keeps an on/off setting under punch_sound in the "zkreader" preferences, on by default, and
 * plays a short beep on a new thread when it is on.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** نغمة لما حد يبصم، وممكن تتقفل من الإعدادات. */
public abstract class PunchSound {

	/** ملف إعدادات التطبيق. */
	public static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("zkreader", Context.MODE_PRIVATE);
	}

	/** مفتوحة افتراضياً. */
	public static boolean isPunchSoundOn(Context context) {
		return prefs(context).getBoolean("punch_sound", true);
	}

	public static void setPunchSoundOn(Context context, boolean on) {
		prefs(context).edit().putBoolean("punch_sound", on).apply();
	}

	/** الملصق في زرار الإعدادات. */
	public static String punchSoundLabel(Context context) {
		return isPunchSoundOn(context) ? "صوت لما حد يبصم: مفتوح" : "صوت لما حد يبصم: مقفول";
	}

	/** يشغل نغمة البصمة في خيط منفصل لو الصوت مفتوح. */
	public static void playPunchTone(final Context context) {
		// A null context or a disabled setting does nothing.
		if (context == null || !isPunchSoundOn(context)) {
			return;
		}
		// Only the application context is captured by the thread.
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				android.media.ToneGenerator tone = null;
				try {
					// Plays at volume 90 on the notification stream for 220 ms, then sleeps 320 ms
					// so the tone finishes before release; errors are ignored.
					tone = new android.media.ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, 90);
					tone.startTone(android.media.ToneGenerator.TONE_PROP_BEEP2, 220);
					Thread.sleep(320L);
				} catch (Throwable x) {
					// مش مهم
				} finally {
					try {
						if (tone != null) {
							tone.release();
						}
					} catch (Throwable x) {
					}
				}
			}
		}).start();
	}
}
