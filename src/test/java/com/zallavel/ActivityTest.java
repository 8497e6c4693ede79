/*
 * Drives the Throughout20 activity under Robolectric and checks what reaches the engine, read back
 * as the lines each l call logs, and which ads are asked for, read back through Game.recordAds.
 * Most tests begin with Game.start, which runs the main looper and clears the log, so engine()
 * indices count from zero after startup. Ad reports and handler messages are posted to the main
 * looper. They show up only after idle() or later(), which is why each assertion follows one of
 * these.
 */
package com.zallavel;

import static com.zallavel.Game.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest
{
	@Test
	public void startHandsTheEngineTheScreenAndShowsTheRenderViewWithTheControls()
	{
		// Only create() runs and the log is not cleared, so the first engine line is the one l.i
		// logs before it asks the activity for render view mode 1.
		Throughout20 activity = Robolectric.buildActivity(Throughout20.class).create().get();
		// The listener goes in before idle() because the interstitial load posted during create
		// reads the listener only when it runs.
		List<String> ads = recordAds(activity);
		idle();
		assertEquals(List.of("interstitial"), ads);
		assertEquals("i 320 470 1.0 1.0 0.0", engine().get(0));
		assertSame(activity.rootLayout, Throughout20.instantaneousView.getParent());
		assertSame(activity.rootLayout, Throughout20.collaborateView.touchKey0.getParent());
		assertEquals(View.VISIBLE, Throughout20.collaborateView.stickNone.getVisibility());
	}

	@Test
	public void renderViewsHandTheEngineTheirSurface()
	{
		Throughout20 activity = start();
		// Mode 0 builds a Consistency view, and its surfaceCreated is called by hand so its engine
		// calls can be read.
		activity.setupRenderView(0);
		Consistency view = Throughout20.consistencyView;
		assertSame(activity.rootLayout, view.getParent());
		view.surfaceCreated(view.getHolder());
		// The surface's text form is unknown, so only the texture id 0 and the null texture are
		// matched.
		assertTrue(engine().get(0).matches("e .* 0 null"));
		idle();
		// "w" comes only after idle() because surfaceCreated sends message 3 to the event handler
		// rather than calling l.w itself.
		assertEquals("w", engine().get(1));
	}

	@Test
	public void textureRendererDrawsOnlyOnceAFrameHasArrived()
	{
		start();
		// A GL10 whose every call does nothing and returns null, so the renderer can draw without
		// a real context.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> null);
		Instantaneously.TextureRenderer renderer = new Instantaneously.TextureRenderer();
		renderer.onSurfaceCreated(gl, null);
		renderer.onDrawFrame(gl);
		idle();
		frameArrives();
		renderer.onDrawFrame(gl);
		Instantaneously.TextureRenderer next = new Instantaneously.TextureRenderer();
		next.onSurfaceCreated(gl, null);
		idle();
		frameArrives();
		next.onDrawFrame(gl);
		Instantaneously.TextureRenderer.releaseSurfaceTexture();
		// The texture path hands e a null surface and texture id 0, unlike the surface view path.
		assertTrue(engine().get(0).startsWith("e null 0 "));
		// The order shows that the draw before any frame adds nothing between e and w. A second
		// renderer repeats the whole e, w, n, p run, and its e line equals the first renderer's.
		assertEquals(List.of("w", "n", "p", engine().get(0), "w", "n", "p"), engine().subList(1, 8));
	}

	/** What the platform does when the texture gets a frame. */
	private static void frameArrives()
	{
		// Calls the platform's private static hook that reports a new frame for the texture behind
		// the weak reference, the same call native code makes.
		ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
				ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(Instantaneously.TextureRenderer.surfaceTexture)));
		idle();
	}

	@Test
	public void backKeyShowsTheExitDialogOnceTheAdCloses()
	{
		Throughout20 activity = start();
		List<String> ads = recordAds(activity);
		// One back press asks for the more-apps page. Its close report, forwarded to the
		// activity's listener, is what shows the exit dialog.
		AlertDialog dialog = back(activity);
		assertTrue(dialog.isShowing());
		assertEquals(List.of("more apps"), ads);
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		// Once the neutral button closes the dialog the activity keeps running. A second back
		// press and the positive button each ask for the more-apps page again, which takes the
		// count to three.
		click(back(activity), AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("more apps", "more apps", "more apps"), ads);
		click(back(activity), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertTrue(engine().contains("o"));
	}

	@Test
	public void endSettingPicksTheBackKeysAd()
	{
		// The "end" online setting picks the ad: unset or empty gives more apps, " 1 " with its
		// spaces gives the SDK interstitial, and "0" gives Google's interstitial.
		assertEquals(List.of("more apps"), backKeyAds(""));
		assertEquals(List.of("sdk interstitial"), backKeyAds(" 1 "));
		assertEquals(List.of("interstitial"), backKeyAds("0"));
	}

	@Test
	public void engineRequestsRunTheMiddleActionWithItsChance()
	{
		// middle_pro is the chance. At 100 the four engine requests bring the three ads below and
		// add no views; at -1 the same requests bring none.
		Throughout20 activity = start("middle", "2", "middle_pro", "100");
		List<String> ads = recordAds(activity);
		int views = activity.rootLayout.getChildCount();
		for (int what : new int[] { 100, 101, 102, 7 })
			Throughout20.messageHandler.sendEmptyMessage(what);
		idle();
		assertEquals(views, activity.rootLayout.getChildCount());
		assertEquals(List.of("more apps", "interstitial", "more apps"), ads);
		ads = recordAds(start("middle_pro", "-1"));
		Throughout20.messageHandler.sendEmptyMessage(102);
		Throughout20.messageHandler.sendEmptyMessage(7);
		idle();
		assertEquals(List.of(), ads);
	}

	@Test
	public void pauseAndResumeReachTheEngine()
	{
		// setup() runs through resume; clearing the log leaves only the pause ("h") and resume
		// ("j") lines.
		ActivityController<Throughout20> controller = Robolectric.buildActivity(Throughout20.class).setup();
		ShadowLog.clear();
		controller.pause().resume();
		assertEquals(List.of("h", "j"), engine());
	}

	@Test
	public void engineStepsAreQueuedAndTouchesReplaceQueuedOnes()
	{
		start();
		Throughout20.ForwardingHandler handler = Throughout20.eventHandler;
		handler.scheduleMessage(0);
		handler.scheduleMessage(0);
		idle();
		// Two schedules before the looper runs bring one "a", and cancelMessages drops a scheduled
		// step before it runs.
		assertEquals(List.of("a"), engine());
		handler.scheduleMessage(0);
		handler.cancelMessages();
		idle();
		handler.scheduleMessage(0);
		handler.scheduleMessage(10);
		handler.scheduleMessage(10);
		later();
		// After the cancel, one schedule at 0 and two at 10 bring three more "a" lines within
		// later()'s 100 ms.
		assertEquals(List.of("a", "a", "a", "a"), engine());
		new TouchEvent(1, 1, 0, 2, 0).dispatch(handler);
		new TouchEvent(2, 2, 0, 0, 2).dispatch(handler);
		idle();
		assertEquals("m 2 2 0 0 2", engine().get(4));
		// Two touches dispatched before idle() bring only the second one's line, so a queued touch
		// is replaced rather than added.
		assertEquals(5, engine().size());
	}

	private static AlertDialog back(Throughout20 activity)
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		return Throughout20.exitDialog;
	}

	private static List<String> backKeyAds(String end)
	{
		List<String> ads = recordAds(start("end", end));
		back(Throughout20.instance).dismiss();
		// exitRequested is static and outlives the activity, so it is cleared for the next start
		// within the same test.
		Throughout20.exitRequested = false;
		return ads;
	}

	private static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		idle();
	}
}
