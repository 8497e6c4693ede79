/*
 * Shows on-screen buttons in the bottom corners and turns touches on them into key events for a
 * ForwardingHandler. addTouchKeys sizes and places four buttons from the screen width and lists
 * them in keyLayouts. handleTouch must come afterwards, because it hit-tests against each view's
 * laid-out edges. A finger going down on a button presses its key and records the pointer index;
 * that pointer lifting, or the whole gesture ending, releases the key, and moves are ignored.
 */
package com.zallavel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.waalien.rrescue.R;

import java.util.ArrayList;
import java.util.List;

public final class Facebook {

	private final int baseWidth = 160;
	private final int baseHeight = 160;
	private final int baseMargin = 10;
	private FrameLayout container;
	private float startX = 0.0f;
	private float startY = 0.0f;
	private float deltaRatio = 0.0f;
	private final float scaleRatio = 2.6f;
	private boolean touchActive = false;
	private int pointerIndex = 0;
	public boolean added = false;
	public List<KeyLayout> keyLayouts = new ArrayList<KeyLayout>();
	
	public static int tapCount = 0;
	public static boolean enabled = false;
	public static boolean locked = false;
	
	private int screenWidth;
	private Throughout20.ForwardingHandler eventSink;
	private KeyLayout touchKey0;
	private KeyLayout touchKey1;
	private KeyLayout upKey;
	private KeyLayout leftKey;
	private KeyLayout downKey;
	private KeyLayout rightKey;
	
	/**
	 * Creates six keys with their codes and images and reads the display width once; addTouchKeys
	 * places four of them.
	 */
	public Facebook(Context paramContext, FrameLayout container, Throughout20.ForwardingHandler eventSink) {
		this.container = container;
		rightKey = new KeyLayout(paramContext, KeyEvent.KEYCODE_DPAD_RIGHT, R.drawable.kright);
		leftKey = new KeyLayout(paramContext, KeyEvent.KEYCODE_DPAD_LEFT, R.drawable.kleft);
		upKey = new KeyLayout(paramContext, KeyEvent.KEYCODE_DPAD_UP, R.drawable.kup);
		downKey = new KeyLayout(paramContext, KeyEvent.KEYCODE_DPAD_DOWN, R.drawable.kdown);
		touchKey0 = new KeyLayout(paramContext, KeyEvent.KEYCODE_SPACE, R.drawable.ktouch0);
		touchKey1 = new KeyLayout(paramContext, KeyEvent.KEYCODE_S, R.drawable.ktouch1);
		Display localDisplay = ((WindowManager) paramContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = localDisplay.getWidth();
		this.eventSink = eventSink;
	}

	/**
	 * Runs once. The sizes scale a 160 pixel button and a 10 pixel margin to the screen width. A
	 * 1280 wide screen gives 160 and 9 (12800 / 1300 rounded down): left at 9 and right at 178
	 * from the left edge, up at the bottom right corner, and touchKey0 stacked above it with a
	 * bottom margin of 178.
	 */
	public final void addTouchKeys() {
		if (added == false) {
			// Cleared so the list holds exactly the views added below.
			keyLayouts.clear();
			int buttonSize = screenWidth * baseWidth / 1280;
			int buttonMargin = screenWidth * baseMargin / 1300;
			
			container.addView(leftKey, Facebook.createBottomLeftParams(buttonSize, buttonSize, buttonMargin, buttonMargin));
			keyLayouts.add(leftKey);
						
			container.addView(rightKey, Facebook.createBottomLeftParams(buttonSize, buttonSize, (buttonMargin * 2) + buttonSize, buttonMargin));
			keyLayouts.add(rightKey);
			
			container.addView(touchKey0, Facebook.createBottomRightParams(buttonSize, buttonSize, buttonMargin, (buttonMargin * 2) + buttonSize));
			keyLayouts.add(touchKey0);
			
			container.addView(upKey, Facebook.createBottomRightParams(buttonSize, buttonSize, buttonMargin, buttonMargin));
			keyLayouts.add(upKey);
						
			added = true;
		}
	}
	
	private static FrameLayout.LayoutParams createBottomLeftParams(int width, int height, int leftMargin, int bottomMargin) {
		FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(width, height);
		localLayoutParams.leftMargin = leftMargin;
		localLayoutParams.bottomMargin = bottomMargin;
		localLayoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
		return localLayoutParams;
	}

	private static FrameLayout.LayoutParams createBottomRightParams(int width, int height, int rightMargin, int bottomMargin) {
		FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(width, height);
		localLayoutParams.rightMargin = rightMargin;
		localLayoutParams.bottomMargin = bottomMargin;
		localLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		return localLayoutParams;
	}

	@SuppressLint("NewApi")
	public final boolean handleTouch(MotionEvent paramMotionEvent) {
		boolean keyReleased = false;
		// Shifting the action right by ACTION_POINTER_INDEX_SHIFT leaves the pointer index, 0 for
		// ACTION_DOWN and ACTION_UP. An index outside the event's pointers makes the whole event
		// ignored.
		int pointerIndex = paramMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		if (pointerIndex < paramMotionEvent.getPointerCount()) {
			switch (paramMotionEvent.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// On the last finger lifting or a cancelled gesture, every held key is released.
				for (int i = 0; i < this.keyLayouts.size(); i++) {
					KeyLayout localKeyLayout = this.keyLayouts.get(i);
					if (localKeyLayout.pointerId != -1) {
						localKeyLayout.setClick(false);
						localKeyLayout.togglePressed();
						localKeyLayout.pointerId = -1;
						keyReleased = true;
					}
				}
				return keyReleased;
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				int touchX = (int) paramMotionEvent.getX(pointerIndex);
				int touchY = (int) paramMotionEvent.getY(pointerIndex);
				for (int i = 0; i < this.keyLayouts.size(); i++) {
					KeyLayout localKeyLayout = this.keyLayouts.get(i);
					// Edges are exclusive and compared with the view's position inside the
					// container, so event coordinates must be in the container's frame. Only the
					// first key hit is pressed.
					if ((touchX <= localKeyLayout.getLeft()) || (touchX >= localKeyLayout.getRight()) || (touchY <= localKeyLayout.getTop())
							|| (touchY >= localKeyLayout.getBottom()))
						continue;
					// Setting pressed to true makes togglePressed take its grow branch and send a
					// key press, after which the flag ends up false.
					localKeyLayout.setClick(true);
					localKeyLayout.touchX = touchX;
					localKeyLayout.touchY = touchY;
					// The key stores the pointer index, not the pointer ID, and POINTER_UP below
					// matches on that index.
					localKeyLayout.pointerId = pointerIndex;
					localKeyLayout.togglePressed();
					return true;
				}
				return false;
			case MotionEvent.ACTION_POINTER_UP:
				// Releases the first key whose stored index equals the lifting pointer's index;
				// setClick(false) sends togglePressed into its release branch.
				for (int i = 0; i < this.keyLayouts.size(); i++) {
					KeyLayout localKeyLayout = this.keyLayouts.get(i);
					if (localKeyLayout.pointerId == pointerIndex) {
						localKeyLayout.setClick(false);
						localKeyLayout.togglePressed();
						localKeyLayout.pointerId = -1;
						return true;
					}
				}
				return false;
			// Moves never press or release a key, so a finger sliding off a key keeps it held
			// until the finger lifts.
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_OUTSIDE:
			default:
				return false;
			}
		}
		// Reached only when the pointer index is out of range, and keyReleased is still false
		// there.
		return keyReleased;
	}

	/**
	 * A button view that keeps its key code, the pointer index holding it (-1 when free) and the
	 * touch that pressed it. Callers set pressed with setClick before togglePressed, which picks
	 * its branch from that flag.
	 */
	public class KeyLayout extends FrameLayout {
		public int keyCode = -1;
		public int pointerId = -1;
		public int drawableRes = -1;
		private boolean pressed = false;
		public float touchX;
		public float touchY;

		public KeyLayout(Context context, int keyCode, int drawableRes) {
			super(context);
			this.drawableRes = drawableRes;
			this.keyCode = keyCode;
			setBackgroundResource(drawableRes);
		}

		public void setClick(boolean pressed) {
			this.pressed = pressed;
		}

		/**
		 * With pressed true the view grows by 4 and sends final argument 0; with false it shrinks
		 * by 4 and sends 1; then the flag flips. A press followed by a release restores the
		 * original size.
		 */
		public final void togglePressed() {
			if (this.pressed == true) {
				FrameLayout.LayoutParams localLayoutParams = (FrameLayout.LayoutParams) getLayoutParams();
				localLayoutParams.width = localLayoutParams.width + 4;
				localLayoutParams.height = localLayoutParams.height + 4;
				setLayoutParams(localLayoutParams);
				new TouchEvent(0, 0, keyCode, 1, 0).dispatch(eventSink);
				pressed = false;
			} else {
				FrameLayout.LayoutParams localLayoutParams = (FrameLayout.LayoutParams) getLayoutParams();
				localLayoutParams.width = localLayoutParams.width - 4;
				localLayoutParams.height = localLayoutParams.height - 4;
				setLayoutParams(localLayoutParams);
				new TouchEvent(0, 0, keyCode, 1, 1).dispatch(eventSink);
				pressed = true;
			}
		}
	}
}
