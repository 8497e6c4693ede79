// Stand-in for the second ad SDK, which is not rebuilt here: i() (its interstitial) and k() (its
// more-apps page) report through e() and g() that the ad shown was closed, posted to the main
// thread; every other call does nothing.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class a_2
{
	private static final a_2 instance = new a_2();
	private final Handler main = new Handler(Looper.getMainLooper());
	private b listener;

	public static a_2 a() { return instance; }
	public void a(Activity activity, String appId, String appSignature, b listener) { this.listener = listener; }
	public void b() {}
	public void h() {}
	public void j() {}
	public void a(Activity activity) {}
	public void c(Activity activity) {}
	public void e(Activity activity) {}
	public void i() { main.post(() -> listener.e()); }
	public void k() { main.post(() -> listener.g()); }
}
