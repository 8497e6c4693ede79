package com.zallavel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.chartboost.sdk.b;
import com.cocos2dx.lib.l;
import com.google.android.gms.ads.AdListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the tests share: starting the game, running the main looper, touching, and reading what reached the engine and the ads. */
final class Game
{
	static Throughout20 start(String... settings)
	{
		// Settings are name-value pairs, so an odd count throws. They are committed before the
		// activity is built so that it reads them at start.
		for (int i = 0; i < settings.length; i += 2)
			RuntimeEnvironment.getApplication().getSharedPreferences("online_settings", 0).edit().putString(settings[i], settings[i + 1]).commit();
		Throughout20 activity = Robolectric.buildActivity(Throughout20.class).setup().get();
		idle();
		// Clearing the log makes engine() show only what happens after start.
		ShadowLog.clear();
		return activity;
	}

	static void idle()
	{
		// This runs only work that is due now. Delayed posts need later().
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what is due in the next 100 ms, when the stick's keys reach the engine. */
	static void later()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static List<String> engine()
	{
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(l.TAG))
			lines.add(item.msg);
		return lines;
	}

	static void touch(Throughout20 activity, int action, int x, int y)
	{
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		idle();
	}

	static int[] center(View view)
	{
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Window coordinates, the same ones dispatchTouchEvent receives.
		return new int[] { at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2 };
	}

	/** Records which ad is asked for: the SDK's interstitial, its more-apps page (both still reach the activity) or Google's interstitial. */
	static List<String> recordAds(Throughout20 activity)
	{
		List<String> ads = new ArrayList<>();
		// Re-registering replaces the activity's listener. a_2.a does not use the null app id and
		// signature.
		Throughout20.adSdk.a(activity, null, null, new b()
		{
			@Override
			public void e()
			{
				ads.add("sdk interstitial");
				activity.chartboostListener.e();
			}

			@Override
			public void g()
			{
				ads.add("more apps");
				activity.chartboostListener.g();
			}
		});
		// This listener only records loads, so onAdClosed no longer reaches the activity.
		Throughout20.interstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				ads.add("interstitial");
			}
		});
		return ads;
	}
}
