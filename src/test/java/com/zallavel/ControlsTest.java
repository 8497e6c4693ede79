/*
 * Touches the activity's controls and checks the l.m lines they send, which carry x, y, id, kind
 * and phase. Keys arrive as "m 0 0 <Android key code> 1 <phase>", with phase 0 for press and 1 for
 * release: 19 up, 20 down, 22 right and 33 for E. Screen touches carry their point instead. Stick
 * presses reach the engine only after later(), while the action key's go out at once.
 */
package com.zallavel;

import static android.view.MotionEvent.*;
import static com.zallavel.Game.*;
import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
	@Test
	public void stickPressesDirectionsAndActionKeySendsE()
	{
		Throughout20 activity = start();
		Collaborate controls = Throughout20.collaborateView;
		int[] stick = center(controls.stickNone);
		// The stick counts a touch this far from its centre as a direction: with a 200 px wide
		// stick, reach is 200 * 2 / 5 = 80 px.
		int reach = controls.stickNone.getWidth() * 2 / 5;
		touch(activity, ACTION_DOWN, stick[0] + reach, stick[1]);
		assertEquals(List.of(), engine());
		later();
		assertEquals(List.of("m 0 0 22 1 0"), engine());
		assertEquals(View.VISIBLE, controls.stickRight.getVisibility());
		touch(activity, ACTION_UP, stick[0] + reach, stick[1]);
		later();
		assertEquals("m 0 0 22 1 1", engine().get(2));
		assertEquals(View.VISIBLE, controls.stickNone.getVisibility());
		assertEquals(View.INVISIBLE, controls.stickRight.getVisibility());
		ShadowLog.clear();
		int[] key = center(controls.touchKey0);
		touch(activity, ACTION_DOWN, key[0], key[1]);
		touch(activity, ACTION_UP, key[0], key[1]);
		// Besides the E press and release, lifting over the key also sends a screen touch at the
		// key's centre with kind 0 and phase 1.
		assertEquals(List.of("m 0 0 33 1 0", "m " + key[0] + " " + key[1] + " 0 0 1", "m 0 0 33 1 1"), engine());
		ShadowLog.clear();
		touch(activity, ACTION_DOWN, key[0], key[1]);
		touch(activity, ACTION_CANCEL, key[0], key[1]);
		// A cancel releases the key like an up, but sends no screen touch line.
		assertEquals(List.of("m 0 0 33 1 0", "m 0 0 33 1 1"), engine());
	}

	@Test
	public void stickReleasesTheOldDirectionBeforePressingTheNew()
	{
		Throughout20 activity = start();
		int[] stick = center(Throughout20.collaborateView.stickNone);
		int reach = Throughout20.collaborateView.stickNone.getWidth() * 2 / 5;
		// A down 2 px from the centre presses nothing. Moving down-right then presses right (22)
		// and down (20) together.
		touch(activity, ACTION_DOWN, stick[0] + 2, stick[1] - 2);
		touch(activity, ACTION_MOVE, stick[0] + reach, stick[1] + reach);
		later();
		assertEquals(List.of("m 0 0 22 1 0", "m 0 0 20 1 0"), engine());
		touch(activity, ACTION_MOVE, stick[0], stick[1] - reach);
		touch(activity, ACTION_MOVE, stick[0] - 2, stick[1] + 2);
		touch(activity, ACTION_UP, stick[0] - 2, stick[1] + 2);
		later();
		// Moving straight up releases both held directions before up (19) is pressed, and going
		// back near the centre releases up.
		assertEquals(List.of("m 0 0 22 1 1", "m 0 0 20 1 1", "m 0 0 19 1 0", "m 0 0 19 1 1"), engine().subList(3, 7));
	}

	@Test
	public void screenTouchesReachTheEngineThroughTheGestureDetector()
	{
		Throughout20 activity = start();
		touch(activity, ACTION_DOWN, 160, 150);
		touch(activity, ACTION_MOVE, 160, 220);
		touch(activity, ACTION_UP, 160, 220);
		// enabled and tapCount are static, so they are reset after use to keep them from leaking
		// into later tests. With them set, the tap sends its count 3 in the id field.
		Facebook.enabled = true;
		Facebook.tapCount = 3;
		touch(activity, ACTION_DOWN, 150, 100);
		touch(activity, ACTION_UP, 150, 100);
		Facebook.enabled = false;
		Facebook.tapCount = 0;
		assertEquals(List.of("m 160 150 0 2 0", "m 160 220 0 0 2", "m 160 220 0 0 1", "m 150 100 3 2 0", "m 150 100 3 2 1"), engine());
	}

	@Test
	public void fourButtonLayoutSendsTheTouchedKey()
	{
		Throughout20 activity = start();
		Facebook keys = new Facebook(activity, activity.rootLayout, Throughout20.eventHandler);
		keys.addTouchKeys();
		// later() lets the new key layouts be measured and placed, so their bounds can be read.
		later();
		View right = keys.keyLayouts.get(1);
		int x = (right.getLeft() + right.getRight()) / 2, y = (right.getTop() + right.getBottom()) / 2;
		assertTrue(keys.handleTouch(obtain(0, 0, ACTION_DOWN, x, y, 0)));
		idle();
		assertTrue(keys.handleTouch(obtain(0, 0, ACTION_UP, x, y, 0)));
		// A touch outside every key returns false and sends nothing.
		assertFalse(keys.handleTouch(obtain(0, 0, ACTION_DOWN, 160, 100, 0)));
		idle();
		assertTrue(keys.handleTouch(obtain(0, 0, ACTION_DOWN, x, y, 0)));
		idle();
		assertTrue(keys.handleTouch(obtain(0, 0, ACTION_CANCEL, x, y, 0)));
		idle();
		assertEquals(List.of("m 0 0 22 1 0", "m 0 0 22 1 1", "m 0 0 22 1 0", "m 0 0 22 1 1"), engine());
	}
}
