/*
 * Runs the game activity. onCreate builds the exit dialog, gives l the event handler and the
 * activity, reads the "start", "middle", "end" and "middle_pro" values, and sets up an AdMob
 * interstitial, a banner and the a_2 SDK before running the start action. The back key sets
 * exitRequested and runs the end action; the ad close and failure callbacks then clear that flag
 * and show the dialog. Touches become TouchEvent messages handled by ForwardingHandler, and
 * messageHandler maps numbered requests to touch keys or ads, some gated by a random roll against
 * middleProbability.
 */
package com.zallavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.chartboost.sdk.a_2;
import com.cocos2dx.lib.l;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.waalien.rrescue.R;

public class Throughout20 extends Activity implements GestureDetector.OnGestureListener
{
	/**
	 * Places the banner at the top centre of rootLayout.
	 */
	private final int gravity                =Gravity.TOP | Gravity.CENTER;
	private final String bannerAdUnitId      ="YOUR_BANNER_AD_UNIT_ID";
	private final String interstitialAdUnitId="YOUR_INTERSTITIAL_AD_UNIT_ID";
	private final String appId               ="YOUR_CHARTBOOST_APP_ID";
	private final String appSignature        ="YOUR_CHARTBOOST_APP_SIGNATURE";
	
	/**
	 * Only one of the first two views is created, by setupRenderView, depending on its viewType.
	 */
	public  static Instantaneously instantaneousView=null;
	public  static Consistency consistencyView=null;
	public  static Facebook facebookView=null;
	public  static Collaborate collaborateView=null;
	
	private static AdView bannerAd;
	static InterstitialAd interstitialAd;
	public static a_2 adSdk=null;
	
	private GestureDetector gestureDetector;
	
	/**
	 * Static, so the renderer in Instantaneously can post to it. It is created in onCreate on the
	 * main thread, so its messages run there, and it is null until then.
	 */
	public  static ForwardingHandler eventHandler;
	
	private float scaleX=1.0f,scaleY=1.0f;
	private float designWidth=0.0f,designHeight=0.0f;
	private float designOffset=0.0f;
	
	/**
	 * Controls whether onScroll forwards move events.
	 */
	private boolean scrollEnabled=true;
	private final int defaultProbability=20;
	/**
	 * Percent threshold for messageHandler's rolls. The default of defaultProbability applies when
	 * "middle_pro" is empty.
	 */
	private static int middleProbability=10;
	private static boolean useFacebook=false;
	
	/**
	 * Action codes: 0 loads the AdMob interstitial, which shows itself once loaded; 1 calls
	 * adSdk.i; 2 calls adSdk.k.
	 */
	private int startAction=0,endAction=2;
	private static int middleAction=0;
	private int startValue=0,middleValue=0,endValue=2;
	
	public static int sdkVersion;
	public static String filesPath;
	public static Throughout20 instance;
	public FrameLayout rootLayout=null;
	
	private ImageView iconView;
	static AlertDialog exitDialog;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Set by the back key. Each ad-end callback clears it before showing the dialog, so one back
	 * press shows the dialog at most once.
	 */
	static boolean exitRequested=false;
	
	/**
	 * e, d, h and g show the exit dialog if an exit is pending; c and f load a new AdMob
	 * interstitial.
	 */
	public com.chartboost.sdk.b chartboostListener=new com.chartboost.sdk.b()
	{
		@Override
		public void e()
		{
			if(exitRequested)
			{
				exitRequested=false;
				showExitDialog();
			}
		}

		@Override
		public void d()
		{
			if(exitRequested)
			{
				exitRequested=false;
				showExitDialog();
			}
		}

		@Override
		public void c()
		{
			loadInterstitial();
		}

		@Override
		public void h()
		{
			if(exitRequested)
			{
				exitRequested=false;
				showExitDialog();
			}
		}

		@Override
		public void g()
		{	
			if(exitRequested)
			{
				exitRequested=false;
				showExitDialog();
			}
		}

		@Override
		public void f()
		{	
			loadInterstitial();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		iconView=new ImageView(this);
		iconView.setImageResource(R.drawable.icon);
		
		dialogBuilder=new AlertDialog.Builder(this);
		// Built once and kept static, so showExitDialog can reuse it from the ad callbacks.
		exitDialog=dialogBuilder.setMessage("Quit this game?").setView(iconView)
	    .setPositiveButton("More",new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				showSdkAd();
				exitDialog.dismiss();
			}
		}).setNegativeButton("Yes", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{	
				// Finishes the activity and calls l.o before dismissing the dialog.
				loadInterstitial();
				finish();
				l.o();
				exitDialog.dismiss();
			}
		}).setNeutralButton("No", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				exitDialog.dismiss();
			}
		}).create();
		
		com.umeng.a.a_2.c(this);
		instance=this;
		filesPath=getFilesDir().getAbsolutePath();
		sdkVersion=Build.VERSION.SDK_INT;
		rootLayout=new FrameLayout(this);
		gestureDetector=new GestureDetector(getBaseContext(),this);
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The handler must exist before l.m gets it, and it binds to the main thread's looper
		// because onCreate runs there.
		eventHandler=new ForwardingHandler();
		l.m=eventHandler;
		l.ca=this;
		if(scaleX!=1.0f&&scaleY!=1.0f)
		{
			scaleX=designWidth/dm.widthPixels;
			scaleY=designHeight/dm.heightPixels;
		}
		// Passes the screen size in pixels, both scale factors and designOffset to l.i.
		l.i(getApplicationContext(),dm.widthPixels,dm.heightPixels,scaleX,scaleY,designOffset);
		
		
		// A value that is not an integer makes parseIntOrDefault throw NumberFormatException out
		// of onCreate.
		startValue=parseIntOrDefault(com.umeng.a.a_2.a(this,"start"),0);
		middleValue=parseIntOrDefault(com.umeng.a.a_2.a(this,"middle"),0);
		endValue=parseIntOrDefault(com.umeng.a.a_2.a(this,"end"),2);
		middleProbability=parseIntOrDefault(com.umeng.a.a_2.a(this,"middle_pro"),defaultProbability);
		
		// Only 0, 1 and 2 are mapped; any other value keeps the field's initial action (start 0,
		// middle 0, end 2).
		if(startValue==1) startAction=1;
		else if(startValue==0) startAction=0;
		else if(startValue==2) startAction=2;
		
		if(middleValue==1) middleAction=1;
		else if(middleValue==0) middleAction=0;
		else if(middleValue==2) middleAction=2;
		
		if(endValue==1) endAction=1;
		else if(endValue==0) endAction=0;
		else if(endValue==2) endAction=2;
		
		interstitialAd=new InterstitialAd(this);
		interstitialAd.setAdUnitId(interstitialAdUnitId);
		
		// onAdLoaded shows the ad at once, so calling loadInterstitial is enough to display one. A
		// failed load falls back to adSdk.i.
		interstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				if (interstitialAd.isLoaded())
					interstitialAd.show();
			}
	
			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				showSdkInterstitial();
			}
			
			@Override
			public void onAdClosed()
			{
				if(exitRequested)
				{
					exitRequested=false;
					showExitDialog();
				}
			}
		});
		
		bannerAd=new AdView(this);
		bannerAd.setAdUnitId(bannerAdUnitId);
		bannerAd.setAdSize(AdSize.BANNER);
		AdRequest adRequest=new AdRequest.Builder().build();
		bannerAd.loadAd(adRequest);
		
		FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity=gravity;
		// View.setAlpha exists only from Honeycomb, so older devices show an opaque banner.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) bannerAd.setAlpha(0.8f);
		rootLayout.addView(bannerAd,layoutParams);
		
		// The SDK gets the app id, signature and listener before calls b, j and h.
		adSdk=a_2.a();
		adSdk.a(this,appId,appSignature,chartboostListener);
		adSdk.b();
		adSdk.j();
		adSdk.h();
		
		if(startAction==0) loadInterstitial();
		else if(startAction==1) showSdkInterstitial();
		else if(startAction==2) showSdkAd();
	}
	
	/**
	 * Null or blank input gives defVal, and surrounding spaces are trimmed: " 5 " gives 5, while
	 * "abc" throws.
	 */
	private static int parseIntOrDefault(String str,int defVal)
	{
		if(str==null) return defVal;
		str=str.trim();
		if(str.length()==0) return defVal;
		return Integer.parseInt(str);
	}
	
	/**
	 * Needs onCreate to have set interstitialAd. The ad shows itself through the listener set in
	 * onCreate.
	 */
	public static void loadInterstitial()
	{
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}
	
	/**
	 * Does nothing while adSdk is null.
	 */
	static void showSdkInterstitial()
	{
		if(adSdk!=null) adSdk.i();
	}
	
	public static void showSdkAd()
	{
		if(adSdk!=null) adSdk.k();
	}
	
	/**
	 * viewType 0 adds a Consistency view; any other value adds an Instantaneously view. The layout
	 * becomes the content view before the overlay view is built on it.
	 */
	public final void setupRenderView(int viewType) 
	{
		if(viewType==0)
		{
			consistencyView=new Consistency(this);
			rootLayout.addView(consistencyView);
		}
		else
		{
			instantaneousView=new Instantaneously(this);
			rootLayout.addView(instantaneousView);
		}	
	    setContentView(rootLayout);
	    if(useFacebook) facebookView=new Facebook(this,rootLayout,eventHandler);
	    else collaborateView=new Collaborate(this,rootLayout,eventHandler);
	    collaborateView.addTouchKeys();
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
	    if(adSdk!=null) adSdk.a(this);
	}
	
	@Override
	public void onStop()
	{
	    super.onStop();
	    if(adSdk!=null) adSdk.c(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// The engine is paused through l.h before the banner is paused.
		l.h();
		bannerAd.pause();
		com.umeng.a.a_2.a(this);	
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		bannerAd.resume();
		l.j();
		com.umeng.a.a_2.b(this);
	}

	@Override
	protected void onDestroy()
	{
		// Tears down the SDK and banner before super.onDestroy.
		if(adSdk!=null) adSdk.e(this);
		bannerAd.destroy();
		super.onDestroy();
	}
	
	static void showExitDialog()
	{
		exitDialog.show();
	}
	
	/**
	 * Message 1 is a timed tick that calls l.a, messages 2 and 4 carry a TouchEvent to l.m, and
	 * message 3 calls l.w.
	 */
	public final class ForwardingHandler extends Handler
	{
		/**
		 * Set when a tick arrives while suspended; cancelMessages clears it.
		 */
		private boolean deferred;
		private boolean scheduled = false;
		private boolean suspended;

		public final void scheduleMessage(long delay)
		{
			// For a delay of 0 or less, scheduled allows only one pending immediate tick: two
			// calls of scheduleMessage(0) before handling queue one message. Positive delays
			// always queue, so two calls with 16 queue two.
			if (delay <= 0L)
			{
				if (!this.scheduled)
				{
					this.scheduled = true;
					super.sendMessageDelayed(super.obtainMessage(1), delay);
				}
			}
			else
				super.sendMessageDelayed(super.obtainMessage(1), delay);
		}

		public final void cancelMessages()
		{
			super.removeMessages(1);
			this.scheduled = false;
			this.deferred = false;
		}

		@Override
		public final void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				// While suspended, a tick leaves scheduled set, so further immediate requests stay
				// merged until cancelMessages.
				if (this.suspended)
				{
					this.deferred = true;
				} 
				else
				{
					this.scheduled = false;
					l.a();
				}
				break;
			case 2:
			case 4:
				TouchEvent event = (TouchEvent) msg.obj;
				l.m(event.touchX, event.touchY,event.touchId, event.eventKind, event.eventPhase);
				// Removes any pending message 4 after each touch is handled, so moves that pile up
				// are dropped and only the newest touch handled is delivered.
				super.removeMessages(4);
				break;
			case 3:
				l.w();
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		if(KeyEvent.KEYCODE_BACK == keyCode)
		{	
			// Set before the action, so the ad's close or failure callback can show the dialog
			// afterwards.
			exitRequested=true;
			if(endAction==2) showSdkAd();
			else if(endAction==0) loadInterstitial();
			else if(endAction==1) showSdkInterstitial();
			// Returning true consumes the back key, so the activity isn't finished by the default
			// handling.
			return true;
		}
		else return super.onKeyDown(keyCode,event);	
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{	
		// The touch is first offered to the overlay view; if it takes it, the gesture detector is
		// bypassed. The Facebook path also sends a kind-0 touch.
		if(useFacebook)
		{
			if(facebookView!=null&&facebookView.added==true&& facebookView.handleTouch(event))
			{
				new TouchEvent((int) event.getX(), (int) event.getY(),Facebook.tapCount, 0, 0).dispatch(eventHandler);
				return super.onTouchEvent(event);
			}
		}
		else
		{
			if(collaborateView!=null&&collaborateView.keysAdded==true&& collaborateView.handleTouch(event))
			{
				return super.onTouchEvent(event);
			}
		}
		
		boolean r=true;	
		// An up goes out directly with phase 1, as kind 2 when Facebook.enabled is set and kind 0
		// otherwise; other actions go through the gesture detector.
		if(event.getAction()==MotionEvent.ACTION_UP)
		{
			if(Facebook.enabled)
				new TouchEvent((int) event.getX(),(int) event.getY(),Facebook.tapCount,2,1).dispatch(eventHandler);
			else 
				new TouchEvent((int) event.getX(),(int) event.getY(),Facebook.tapCount,0,1).dispatch(eventHandler);
		}
		else r=gestureDetector.onTouchEvent(event);
		return r;
	}
	
	@Override
	public boolean onDown(MotionEvent event)
	{
		// Each branch sends the same kind-2, phase-0 event, so a down is forwarded whatever the
		// flags are.
		if(Facebook.enabled)
			new TouchEvent((int) event.getX(),(int) event.getY(),Facebook.tapCount,2,0).dispatch(eventHandler);
		else if(Facebook.locked) 
			new TouchEvent((int) event.getX(),(int) event.getY(),Facebook.tapCount,2,0).dispatch(eventHandler);
		else
			new TouchEvent((int) event.getX(),(int) event.getY(),Facebook.tapCount,2,0).dispatch(eventHandler);
		return false;
	}

	@Override
	public boolean onFling(MotionEvent event1,MotionEvent event2,float velocityX,float velocityY)
	{
		if(Facebook.enabled)
			new TouchEvent((int) event2.getX(),(int) event2.getY(),Facebook.tapCount,2,1).dispatch(eventHandler);
		else 
			new TouchEvent((int) event2.getX(),(int) event2.getY(),Facebook.tapCount,0,1).dispatch(eventHandler);
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{}

	@Override
	public boolean onScroll(MotionEvent event1,MotionEvent event2,float distanceX,float distanceY)
	{
		// Scroll moves use phase 2 and touch id 0.
		if(scrollEnabled)	new TouchEvent((int)event2.getX(),(int)event2.getY(),0,0,2).dispatch(eventHandler);
		return false;	
	}

	@Override
	public void onShowPress(MotionEvent e)
	{}

	@Override
	public boolean onSingleTapUp(MotionEvent event)
	{
		new TouchEvent((int)event.getX(),(int)event.getY(),0,0,1).dispatch(eventHandler);
		return false;
	}
	
	/**
	 * What 100 does depends on useFacebook: it adds touch keys to the matching overlay. 101 calls
	 * adSdk.k, 102 may load an interstitial, and 1 to 99 may run middleAction. Other values are
	 * ignored.
	 */
	public static Handler messageHandler=new Handler()
	{
		public void handleMessage(Message message)
		{	
			if(message.what==100)
			{
				if(useFacebook)
				{
					if(facebookView!=null)
						facebookView.addTouchKeys();
				}
				else
				{
					if(collaborateView!=null)
						collaborateView.addTouchKeys();
				}
			}
			else if(message.what==101)
			{
				showSdkAd();
			}
			else if(message.what==102)
			{
				// The roll is 0 to 100 inclusive, so a threshold of 20 passes on 21 of 101
				// outcomes (about 20.8%), and a threshold of 0 still passes on a roll of 0.
				if(((int)(Math.random()*101))<=
						middleProbability) loadInterstitial();
			}
			else if(message.what>0&&message.what<100)
			{
				if(((int)(Math.random()*101))<=middleProbability)
				{
					if(middleAction==0) loadInterstitial();
					else if(middleAction==1) showSdkInterstitial();
					else if(middleAction==2) showSdkAd();
				}
			}
		}
	};
}
