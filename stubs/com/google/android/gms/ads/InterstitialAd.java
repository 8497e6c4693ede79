// Stand-in for Google's ad SDK, which is not rebuilt here: a load reports onAdLoaded, and show()
// of a loaded ad reports onAdClosed, as if a blank ad were shown and closed at once. Reports are
// posted to the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd
{
	private final Handler main = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {}
	public void setAdUnitId(String adUnitId) {}
	public void setAdListener(AdListener listener) { this.listener = listener; }
	public boolean isLoaded() { return loaded; }

	public void loadAd(AdRequest request)
	{
		// Loading always succeeds, unlike the SDK, which can report failure.
		main.post(() -> { loaded = true; listener.onAdLoaded(); });
	}

	public void show()
	{
		if (loaded)
		{
			loaded = false;
			main.post(() -> listener.onAdClosed());
		}
	}
}
