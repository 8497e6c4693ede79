/*
 * Turns touches on a full-screen FrameLayout into key events for a ForwardingHandler. An on-screen
 * stick sends direction key codes, and touch keys send their own codes. The constructor sizes
 * everything from the display height and picks the direction codes. addTouchKeys must run once
 * before handleTouch, so that the stick and key hit rectangles exist. handleTouch maps each
 * pointer in the stick to a normalised offset, an angle and a direction code, sends key events
 * when that code changes, and shows the matching stick image. Direction state lives in static
 * fields, so every instance shares it.
 */
package com.zallavel;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.waalien.rrescue.R;

import java.util.ArrayList;
import java.util.List;

public final class Collaborate {

	/**
	 * Direction codes kept in static fields that every Collaborate instance shares: -1 none, 0 up,
	 * 1 down, 2 left, 3 right, 4 up-left, 5 up-right, 6 down-left, 7 down-right. direction is the
	 * code for the current touch and lastDirection is the one already sent, so comparing them
	 * tells handleTouch when to switch keys.
	 */
	public final static class StickState {
		public static int lastDirection;
		public static int direction;
		
		public StickState(){
			
		}
		
		static {
			lastDirection = -1;
			direction = -1;
		}
	}
	
	/**
	 * Key codes sent for the four stick directions. They start as the D-pad codes and are static,
	 * so the choice made in any constructor applies to every instance, and a later construction
	 * overwrites it.
	 */
	public final static class KeyCodes {
		public static int left;
		public static int right;
		public static int up;
		public static int down;
		
		public KeyCodes() {
			
		}
		
		static {
			left = KeyEvent.KEYCODE_DPAD_LEFT;
			right = KeyEvent.KEYCODE_DPAD_RIGHT;
			up = KeyEvent.KEYCODE_DPAD_UP;
			down = KeyEvent.KEYCODE_DPAD_DOWN;
		}
	}
	
	private final float pi = (float) Math.PI;
	/**
	 * 4 or 8: picks the angle sectors in handleTouch and which stick images a floating stick adds
	 * and removes.
	 */
	private int directionCount = 8;
	/**
	 * At 0 the constructor keeps the D-pad codes in KeyCodes; at 1 it switches to the W, A, S and
	 * D letter codes. It is read only in the constructor.
	 */
	private int layoutType = 0;
	/**
	 * False places a fixed stick at the lower left in addTouchKeys; true instead creates a
	 * floating stick where a touch starts and removes it when that touch ends.
	 */
	private boolean useStick = false;
	/**
	 * When false, a touch down outside the stick is sent on as a plain event with its coordinates
	 * instead of being hit-tested against the touch keys.
	 */
	private boolean keyTouchEnabled = true;
	/**
	 * Minimum length of the normalised stick offset, on a -1 to 1 scale per axis, before any
	 * direction is chosen; below it the direction is -1.
	 */
	private final float deadZone = 0.20f;
	/**
	 * Together with spareRatio this bounds where a floating stick may start: x under 20% of the
	 * screen width and y below the top 40% of the height. On a 1600 by 1000 screen that is x < 320
	 * and y > 400.
	 */
	private final float tiltRatio = 0.6f;
	private final float spareRatio = 0.20f;
	/**
	 * Stick size, key size and all four margins are fractions of the screen height, not the width,
	 * so the views stay square on any aspect ratio.
	 */
	private final float stickRatio = 0.35f;
	private final float keyRatio = 0.20f;
	private final float topMarginRatio = 0.03f;
	private final float rightMarginRatio = 0.03f;
	private final float bottomMarginRatio = 0.03f;
	private final float leftMarginRatio = 0.03f;
	/**
	 * Set by addTouchKeys so the views are added only once; adding a view that already has a
	 * parent throws.
	 */
	public boolean keysAdded = false;
	/**
	 * True while a floating stick is on screen, so further touches in the start area do not add
	 * its views again until it is removed.
	 */
	private boolean stickActive = false;
	/**
	 * Keys that handleTouch hit-tests by their bounds; addTouchKeys adds touchKey0 here.
	 */
	public List<KeyLayout> keyLayouts = new ArrayList<KeyLayout>();
	private int stickSize = 0;
	private int keySize = 0;
	
	private int screenWidth;
	private int screenHeight;
	/**
	 * Stick geometry in screen pixels, filled in by setStickBounds. touchPoint is the last stick
	 * touch clamped into stickMin..stickMax, and it is reset to stickCenter on release.
	 */
	private Point touchPoint = new Point();
	private Point stickCenter = new Point();
	private Point stickMin = new Point();
	private Point stickMax = new Point();
	Rect stickBounds = new Rect();

	/**
	 * Stick offset per axis, from -1 at stickMin through 0 at stickCenter to 1 at stickMax. A
	 * positive normY points down, because screen y grows downward.
	 */
	float normX;
	float normY;
	/**
	 * angle is in degrees, with 0 straight down, 90 right, 180 up and 270 left. distance is the
	 * length of the (normX, normY) vector.
	 */
	float angle;
	float distance;
	
	/**
	 * Pointer ID that last touched inside the stick, or -1. When that pointer lifts with
	 * ACTION_POINTER_UP, only the stick is reset and the keys stay held.
	 */
	private int activePointer = -1;
	private int lastPointer = -1;

	/**
	 * Receives every TouchEvent sent by this class and by its KeyLayout views.
	 */
	private Throughout20.ForwardingHandler eventSink;
	private FrameLayout container;

	public StickLayout stickRight;
	public StickLayout stickLeft;
	public StickLayout stickUp;
	public StickLayout stickDown;
	public StickLayout stickUpRight;
	public StickLayout stickUpLeft;
	public StickLayout stickDownRight;
	public StickLayout stickDownLeft;
	public KeyLayout touchKey0;
	public KeyLayout touchKey1;
	public KeyLayout touchKey2;
	public KeyLayout touchKey3;
	public StickLayout stickNone;
	
	/**
	 * Creates every stick image and the four touch keys with their key codes, then reads the
	 * display size once. All sizes and hit rectangles derive from these two values, so later size
	 * changes are not picked up.
	 */
	public Collaborate(Context paramContext, FrameLayout container,
			Throughout20.ForwardingHandler eventSink) {
		this.container = container;
		this.stickRight = new StickLayout(paramContext,
				R.drawable.kright);
		this.stickLeft = new StickLayout(paramContext,
				R.drawable.kleft);
		this.stickUp = new StickLayout(paramContext,
				R.drawable.kup);
		this.stickDown = new StickLayout(paramContext,
				R.drawable.kdown);
		this.stickUpRight = new StickLayout(paramContext,
				R.drawable.kup_right);
		this.stickUpLeft = new StickLayout(paramContext,
				R.drawable.kup_left);
		this.stickDownRight = new StickLayout(
				paramContext, R.drawable.kdown_right);
		this.stickDownLeft = new StickLayout(paramContext,
				R.drawable.kdown_left);
		this.touchKey0 = new KeyLayout(paramContext,
				KeyEvent.KEYCODE_E, R.drawable.ktouch0);
		this.touchKey1 = new KeyLayout(paramContext,
				KeyEvent.KEYCODE_X, R.drawable.ktouch1);
		this.touchKey2 = new KeyLayout(paramContext,
				KeyEvent.KEYCODE_C, R.drawable.ktouch2);
		this.touchKey3 = new KeyLayout(paramContext,
				KeyEvent.KEYCODE_W, R.drawable.ktouch3);
		stickNone = new StickLayout(paramContext,
				R.drawable.knone);
		Display localDisplay = ((WindowManager) paramContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.screenWidth = localDisplay.getWidth();
		this.screenHeight = localDisplay.getHeight();
		this.eventSink = eventSink;
		// With a screen height of 1000 this gives a 350 pixel stick and 200 pixel keys.
		this.stickSize = (int) (this.screenHeight * this.stickRatio);
		this.keySize = (int) (this.screenHeight * this.keyRatio);
		// Writes the static KeyCodes fields, so this choice also changes the codes that any other
		// instance sends.
		if (layoutType == 0) {
			KeyCodes.left = KeyEvent.KEYCODE_DPAD_LEFT;
			KeyCodes.right = KeyEvent.KEYCODE_DPAD_RIGHT;
			KeyCodes.up = KeyEvent.KEYCODE_DPAD_UP;
			KeyCodes.down = KeyEvent.KEYCODE_DPAD_DOWN;
		} else if (layoutType == 1) {
			KeyCodes.left = KeyEvent.KEYCODE_A;
			KeyCodes.right = KeyEvent.KEYCODE_D;
			KeyCodes.up = KeyEvent.KEYCODE_W;
			KeyCodes.down = KeyEvent.KEYCODE_S;
		}
	}

	/**
	 * Adds the fixed stick (when useStick is false) and touchKey0 to the container, and records
	 * touchKey0's hit rectangle. It does this once; later calls do nothing. Before it runs,
	 * handleTouch finds an empty stickBounds and no keys.
	 */
	public final void addTouchKeys() {
		if (this.keysAdded == false) {
			// All four margins come from the height, so with a height of 1000 each is 30 pixels
			// after the int casts below.
			float leftMargin = this.screenHeight * this.leftMarginRatio;
			float bottomMargin = this.screenHeight * this.bottomMarginRatio;
			float rightMargin = this.screenHeight * this.rightMarginRatio;
			float topMargin = this.screenHeight * this.topMarginRatio;

			if (this.useStick == false) {
				this.addStickViews((int) leftMargin, (int) bottomMargin);
			}

			// touchKey0 sits at the lower right, with a bottom margin of twice the top margin: 60
			// pixels for a height of 1000.
			this.container.addView(
					this.touchKey0,
					Collaborate.createBottomRightParams(this.keySize,
							this.keySize, (int) rightMargin,
							(int) (topMargin * 2.0f)));
			// The hit rectangle mirrors the layout position in screen pixels: on a 1600 by 1000
			// screen it is left 1370, top 740, right 1570, bottom 940. handleTouch compares event
			// coordinates against it, so it matches the drawn key only while the container covers
			// the display from its top left corner.
			Rect keyBounds = new Rect();
			keyBounds.left = (this.screenWidth - this.keySize - (int) rightMargin);
			keyBounds.top = (this.screenHeight - this.keySize - (int) (topMargin * 2.0f));
			keyBounds.right = (this.screenWidth - (int) rightMargin);
			keyBounds.bottom = (this.screenHeight - (int) (topMargin * 2.0f));
			this.touchKey0.bounds = keyBounds;
			this.keyLayouts.add(this.touchKey0);
		}
		this.keysAdded = true;
	}

	/**
	 * Records the stick square of the given size whose lower left corner lies leftMargin from the
	 * left edge and bottomMargin from the bottom, in screen pixels. For size 350, margins 30 and
	 * height 1000 the bounds are 30, 620, 380, 970 and the centre is (205, 795). The min and max
	 * points copy the bounds for clamping and normalising.
	 */
	private void setStickBounds(int size, int leftMargin, int bottomMargin) {
		this.stickBounds.left = leftMargin;
		this.stickBounds.top = (this.screenHeight - size - bottomMargin);
		this.stickBounds.right = (size + leftMargin);
		this.stickBounds.bottom = (this.screenHeight - bottomMargin);
		this.stickMin.x = this.stickBounds.left;
		this.stickMin.y = this.stickBounds.top;
		this.stickMax.x = this.stickBounds.right;
		this.stickMax.y = this.stickBounds.bottom;
		this.stickCenter.x = (this.stickBounds.left + size / 2);
		this.stickCenter.y = (this.screenHeight - size / 2 - bottomMargin);
	}

	/**
	 * Sends, with final argument 1, the key events for a direction code: one key for codes 0 to 3
	 * and two keys for the diagonals 4 to 7. These are the keys the switch in handleTouch sends
	 * with final argument 0. Code -1, or any other value, sends nothing.
	 */
	private void sendDirectionKeys(int direction) {
		switch (direction) {
		default:
			return;
		case 0:
			new TouchEvent(0, 0, KeyCodes.up, 1, 1).dispatchDelayed(this.eventSink);
			return;
		case 1:
			new TouchEvent(0, 0, KeyCodes.down, 1, 1).dispatchDelayed(this.eventSink);
			return;
		case 2:
			new TouchEvent(0, 0, KeyCodes.left, 1, 1).dispatchDelayed(this.eventSink);
			return;
		case 3:
			new TouchEvent(0, 0, KeyCodes.right, 1, 1).dispatchDelayed(this.eventSink);
			return;
		case 4:
			new TouchEvent(0, 0, KeyCodes.left, 1, 1).dispatchDelayed(this.eventSink);
			new TouchEvent(0, 0, KeyCodes.up, 1, 1).dispatchDelayed(this.eventSink);
			return;
		case 5:
			new TouchEvent(0, 0, KeyCodes.right, 1, 1).dispatchDelayed(this.eventSink);
			new TouchEvent(0, 0, KeyCodes.up, 1, 1).dispatchDelayed(this.eventSink);
			return;
		case 6:
			new TouchEvent(0, 0, KeyCodes.left, 1, 1).dispatchDelayed(this.eventSink);
			new TouchEvent(0, 0, KeyCodes.down, 1, 1).dispatchDelayed(this.eventSink);
			return;
		case 7:
			new TouchEvent(0, 0, KeyCodes.right, 1, 1).dispatchDelayed(this.eventSink);
			new TouchEvent(0, 0, KeyCodes.down, 1, 1).dispatchDelayed(this.eventSink);
			return;
		}
	}

	/**
	 * Hides all nine stick images and shows the one for the code, the centred image for -1. An
	 * unknown code leaves every image hidden.
	 */
	private void showStickDirection(int direction) {
		this.stickNone.setVisibility(View.INVISIBLE);
		this.stickDown.setVisibility(View.INVISIBLE);
		this.stickUp.setVisibility(View.INVISIBLE);
		this.stickRight.setVisibility(View.INVISIBLE);
		this.stickLeft.setVisibility(View.INVISIBLE);
		this.stickDownRight.setVisibility(View.INVISIBLE);
		this.stickUpRight.setVisibility(View.INVISIBLE);
		this.stickDownLeft.setVisibility(View.INVISIBLE);
		this.stickUpLeft.setVisibility(View.INVISIBLE);
		switch (direction) {
		case -1:
			this.stickNone.setVisibility(View.VISIBLE);
			break;
		case 0:
			this.stickUp.setVisibility(View.VISIBLE);
			break;
		case 1:
			this.stickDown.setVisibility(View.VISIBLE);
			break;
		case 2:
			this.stickLeft.setVisibility(View.VISIBLE);
			break;
		case 3:
			this.stickRight.setVisibility(View.VISIBLE);
			break;
		case 4:
			this.stickUpLeft.setVisibility(View.VISIBLE);
			break;
		case 5:
			this.stickUpRight.setVisibility(View.VISIBLE);
			break;
		case 6:
			this.stickDownLeft.setVisibility(View.VISIBLE);
			break;
		case 7:
			this.stickDownRight.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Removes the five images the four-way floating stick adds; removeAllStickViews removes all
	 * nine used by the eight-way stick. Either one lets the next touch in the start area add the
	 * images again at a new place.
	 */
	private void removeSmallStickViews() {
		this.container.removeView(this.stickNone);
		this.container.removeView(this.stickUp);
		this.container.removeView(this.stickDown);
		this.container.removeView(this.stickLeft);
		this.container.removeView(this.stickRight);
	}

	private void removeAllStickViews() {
		this.container.removeView(this.stickNone);
		this.container.removeView(this.stickUp);
		this.container.removeView(this.stickDown);
		this.container.removeView(this.stickLeft);
		this.container.removeView(this.stickRight);
		this.container.removeView(this.stickUpRight);
		this.container.removeView(this.stickDownRight);
		this.container.removeView(this.stickUpLeft);
		this.container.removeView(this.stickDownLeft);
	}

	/**
	 * Adds all nine stick images stacked on the same square with the given margins, hides all but
	 * stickNone, and sets the hit geometry to match. A view can have only one parent, so this must
	 * not run again before the images are removed.
	 */
	private void addStickViews(int leftMargin, int bottomMargin) {
		this.container.addView(
				this.stickNone,
				Collaborate.createBottomLeftParams(this.stickSize,
						this.stickSize, leftMargin, bottomMargin));
		this.container.addView(
				this.stickRight,
				Collaborate.createBottomLeftParams(this.stickSize,
						this.stickSize, leftMargin, bottomMargin));
		this.stickRight.setVisibility(View.INVISIBLE);
		this.container.addView(
				this.stickLeft,
				Collaborate.createBottomLeftParams(this.stickSize,
						this.stickSize, leftMargin, bottomMargin));
		this.stickLeft.setVisibility(View.INVISIBLE);
		this.container.addView(
				this.stickUp,
				Collaborate.createBottomLeftParams(this.stickSize,
						this.stickSize, leftMargin, bottomMargin));
		this.stickUp.setVisibility(View.INVISIBLE);
		this.container.addView(
				this.stickDown,
				Collaborate.createBottomLeftParams(this.stickSize,
						this.stickSize, leftMargin, bottomMargin));
		this.stickDown.setVisibility(View.INVISIBLE);
		this.container.addView(
				this.stickUpRight,
				Collaborate.createBottomLeftParams(this.stickSize,
						this.stickSize, leftMargin, bottomMargin));
		this.stickUpRight.setVisibility(View.INVISIBLE);
		this.container.addView(
				this.stickUpLeft,
				Collaborate.createBottomLeftParams(this.stickSize,
						this.stickSize, leftMargin, bottomMargin));
		this.stickUpLeft.setVisibility(View.INVISIBLE);
		this.container.addView(
				this.stickDownRight,
				Collaborate.createBottomLeftParams(this.stickSize,
						this.stickSize, leftMargin, bottomMargin));
		this.stickDownRight.setVisibility(View.INVISIBLE);
		this.container.addView(
				this.stickDownLeft,
				Collaborate.createBottomLeftParams(this.stickSize,
						this.stickSize, leftMargin, bottomMargin));
		this.stickDownLeft.setVisibility(View.INVISIBLE);
		this.setStickBounds(this.stickSize, leftMargin, bottomMargin);
	}

	/**
	 * Layout params that anchor a view to the container's bottom left corner with the given size
	 * and margins; createBottomRightParams does the same for the bottom right.
	 */
	private static FrameLayout.LayoutParams createBottomLeftParams(
			int width, int height, int leftMargin, int bottomMargin) {
		FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(
				width, height);
		localLayoutParams.leftMargin = leftMargin;
		localLayoutParams.bottomMargin = bottomMargin;
		localLayoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
		return localLayoutParams;
	}

	private static FrameLayout.LayoutParams createBottomRightParams(
			int width, int height, int rightMargin, int bottomMargin) {
		FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(
				width, height);
		localLayoutParams.rightMargin = rightMargin;
		localLayoutParams.bottomMargin = bottomMargin;
		localLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		return localLayoutParams;
	}

	/**
	 * Returns true when the event moved the stick, pressed or released a key, or was forwarded as
	 * a plain touch. Lifts are handled first. ACTION_UP and ACTION_CANCEL reset everything and
	 * return false. A POINTER_UP from activePointer resets only the stick. Any other POINTER_UP
	 * releases the key that pointer holds. Every other action walks all pointers: those inside
	 * stickBounds drive the stick, and on a down the rest are hit-tested against the keys.
	 */
	public final boolean handleTouch(MotionEvent paramMotionEvent) {
		boolean keyPressed = false;
		boolean handled = false;
		int action = paramMotionEvent.getAction();
		// The low byte of the action is the masked action and the next byte is the pointer index,
		// so a second finger going down or up reads as ACTION_POINTER_DOWN or ACTION_POINTER_UP
		// here rather than ACTION_DOWN or ACTION_UP.
		int actionMasked = action & MotionEvent.ACTION_MASK;
		int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int touchPointerId;
		try {
			touchPointerId = paramMotionEvent.getPointerId(pointerIndex);
		} catch (Error localError) {
			touchPointerId = (action & 0x8) >> 8;
		}
		// ACTION_UP is the last finger lifting and ACTION_CANCEL a cancelled gesture: the stick
		// recentres, the held direction keys are released and every key still holding a pointer
		// is let go.
		if ((actionMasked == MotionEvent.ACTION_UP) || (actionMasked == MotionEvent.ACTION_CANCEL)) {
			this.touchPoint.x = this.stickCenter.x;
			this.touchPoint.y = this.stickCenter.y;
			this.angle = 0.0f;
			this.normY = 0.0f;
			this.normX = 0.0f;
			this.activePointer = -1;
			this.showStickDirection(-1);
			this.sendDirectionKeys(StickState.direction);
			StickState.lastDirection = -1;
			StickState.direction = -1;
			if (this.useStick == true) {
				if (this.directionCount == 4) {
					this.removeSmallStickViews();
				} else if (this.directionCount == 8) {
					this.removeAllStickViews();
				}
				this.stickActive = false;
			}
			for (int keyIndex = 0; keyIndex < this.keyLayouts.size(); ++keyIndex) {
				KeyLayout keyLayout = this.keyLayouts.get(keyIndex);
				if (keyLayout.pointerId != -1) {
					keyLayout.pressed = false;
					keyLayout.pointerId = -1;
					// Once pressed is set to false, togglePressed takes its shrink branch and
					// sends a key release. It flips the flag again, so the key ends up recorded as
					// pressed.
					keyLayout.togglePressed();
				}
			}
			return false;
		} else if ((actionMasked == MotionEvent.ACTION_POINTER_UP) && (touchPointerId == this.activePointer)) {
			// Only the finger driving the stick has lifted, so the stick returns to its centre
			// while held keys and other fingers are left alone.
			this.touchPoint.x = this.stickCenter.x;
			this.touchPoint.y = this.stickCenter.y;
			this.angle = 0.0f;
			this.normY = 0.0f;
			this.normX = 0.0f;
			this.activePointer = -1;
			this.showStickDirection(-1);
			this.sendDirectionKeys(StickState.direction);
			StickState.lastDirection = -1;
			StickState.direction = -1;
			if (this.useStick == true) {
				if (this.directionCount == 4) {
					this.removeSmallStickViews();
				} else if (this.directionCount == 8) {
					this.removeAllStickViews();
				}
				this.stickActive = false;
			}
			return true;
		} else if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
			// Another finger lifted: the first key held by that pointer ID is released, and the
			// method returns.
			for (int keyIndex = 0; keyIndex < this.keyLayouts.size(); ++keyIndex) {
				KeyLayout keyLayout = this.keyLayouts.get(keyIndex);
				if (keyLayout.pointerId == touchPointerId) {
					keyLayout.pressed = false;
					keyLayout.pointerId = -1;
					keyLayout.togglePressed();
					return true;
				}
			}
			return false;
		} else {
			// Every current pointer is examined, not only the one named by the action. During
			// ACTION_MOVE each finger inside the stick updates it, and the last such pointer in
			// index order sets the direction.
			for (int touchIndex = 0; touchIndex < paramMotionEvent.getPointerCount(); ++touchIndex) {
				int loopPointerId = paramMotionEvent
						.getPointerId(touchIndex);
				int touchX = (int) paramMotionEvent.getX(touchIndex);
				int touchY = (int) paramMotionEvent.getY(touchIndex);
				// A floating stick is placed where a touch starts in the lower left area
				if (((actionMasked == MotionEvent.ACTION_DOWN) || (actionMasked == MotionEvent.ACTION_POINTER_DOWN))
						&& (touchX < screenWidth * this.spareRatio)
						&& (touchY > this.screenHeight
								* (1.0f - this.tiltRatio))
						&& this.useStick && !this.stickActive) {
					// The stick is marked active first, so another finger in the start area, in
					// this event or a later one, does not add the views a second time.
					this.stickActive = true;
					if (this.directionCount == 4) {
						// These margins centre the stick on the touch. At (200, 800) on a
						// 1000-high screen with a 350 stick, the left and bottom margins are both
						// 25, which puts the centre back at (200, 800).
						int stickLeftMargin = touchX - this.stickSize / 2;
						int stickBottomMargin = this.screenHeight - touchY - this.stickSize / 2;
						this.container.addView(
								this.stickNone,
								Collaborate.createBottomLeftParams(this.stickSize,
										this.stickSize, stickLeftMargin, stickBottomMargin));
						if (this.useStick) {
							this.stickNone.setVisibility(View.INVISIBLE);
						}
						this.container.addView(
								this.stickRight,
								Collaborate.createBottomLeftParams(this.stickSize,
										this.stickSize, stickLeftMargin, stickBottomMargin));
						this.stickRight.setVisibility(View.INVISIBLE);
						this.container.addView(
								this.stickLeft,
								Collaborate.createBottomLeftParams(this.stickSize,
										this.stickSize, stickLeftMargin, stickBottomMargin));
						this.stickLeft.setVisibility(View.INVISIBLE);
						this.container.addView(
								this.stickUp,
								Collaborate.createBottomLeftParams(this.stickSize,
										this.stickSize, stickLeftMargin, stickBottomMargin));
						this.stickUp.setVisibility(View.INVISIBLE);
						this.container.addView(
								this.stickDown,
								Collaborate.createBottomLeftParams(this.stickSize,
										this.stickSize, stickLeftMargin, stickBottomMargin));
						this.stickDown.setVisibility(View.INVISIBLE);
						this.setStickBounds(this.stickSize, stickLeftMargin, stickBottomMargin);
					} else if (this.directionCount == 8) {
						this.addStickViews(touchX - this.stickSize / 2,
								this.screenHeight - touchY - this.stickSize / 2);
					}
				}
				// The test is repeated on every event, so any pointer inside the stick square
				// drives it, including one that went down elsewhere.
				if (this.stickBounds.contains(touchX, touchY)) {
					this.activePointer = loopPointerId;
					this.touchPoint.x = touchX;
					this.touchPoint.y = touchY;
					// Clamping keeps each axis of the offset within -1..1.
					if (touchPoint.x > stickMax.x) {
						touchPoint.x = (stickMax.x);
					}
					if (touchPoint.x < stickMin.x) {
						touchPoint.x = (stickMin.x);
					}
					if (touchPoint.y > stickMax.y) {
						touchPoint.y = (stickMax.y);
					}
					if (touchPoint.y < stickMin.y) {
						touchPoint.y = (stickMin.y);
					}
					// Each side of the centre is scaled on its own, so the offset reaches ±1 at
					// both edges even when integer division leaves the centre off the midpoint.
					// With min 30, centre 205 and max 380, x 292 gives 87/175, about 0.5, and x
					// 118 gives 88/175 - 1, about -0.5.
					if (touchPoint.x == stickCenter.x) {
						this.normX = (0.0f);
					} else if (touchPoint.x >= stickCenter.x) {
						this.normX = ((1.0f * (touchPoint.x - stickCenter.x)) / (stickMax.x - stickCenter.x));
					} else {
						this.normX = (1.0f * (touchPoint.x - stickMin.x)
								/ (stickCenter.x - stickMin.x) - 1.0f);
					}
					if (touchPoint.y == stickCenter.y) {
						this.normY = (0.0f);
					} else if (touchPoint.y >= stickCenter.y) {
						this.normY = ((1.0f * (touchPoint.y - stickCenter.y)) / (stickMax.y - stickCenter.y));
					} else {
						this.normY = (1.0f * (touchPoint.y - stickMin.y)
								/ (stickCenter.y - stickMin.y) - 1.0f);
					}
					// atan of normY/normX lies in -90..90. Subtracting 90, subtracting a further
					// 180 when normX is negative, and then taking the absolute value spreads the
					// result over 0..360 with 0 straight down. Down (0, 1): atan of +infinity is
					// 90, giving 0. Left (-1, 0): -90, then -270, giving 270. Up-left (-1, -1):
					// 45, -45, -225, giving 225. At (0, 0) the ratio is NaN, but the dead zone
					// then sets -1.
					this.angle = (180.0f
							* (float) Math.atan(this.normY / this.normX) / this.pi);
					this.angle = (this.angle - 90.0f);
					if (this.normX < 0.0f) {
						this.angle = (this.angle - 180.0f);
					}
					this.angle = (Math.abs(this.angle));
					this.distance = ((float) Math.sqrt(this.normX
							* this.normX + this.normY * this.normY));
					// For (0.1, 0.1) the distance is about 0.14, under the 0.2 dead zone, so the
					// direction becomes -1 and any held direction keys are released below.
					if (this.distance >= this.deadZone) {
						// Four-way sectors are 90 degrees wide, centred on down, right, up and
						// left.
						if (this.directionCount == 4) {
							if ((this.angle >= 315.0f)
									|| (this.angle < 45.0f)) {
								StickState.direction = 1;
							} else if ((this.angle >= 45.0f)
									&& (this.angle < 135.0f)) {
								StickState.direction = 3;
							} else if ((this.angle >= 135.0f)
									&& (this.angle < 225.0f)) {
								StickState.direction = 0;
							} else if ((this.angle >= 225.0f)
									&& (this.angle < 315.0f)) {
								StickState.direction = 2;
							}
						} else if (this.directionCount == 8) {
							// Eight-way sectors are 60 degrees on the four axes and 30 degrees on
							// the diagonals, so 45 degrees, as for (1, 1), falls in 30..60 and
							// gives 7.
							if ((this.angle >= 330.0f)
									|| (this.angle < 30.0f)) {
								StickState.direction = 1;
							} else if ((this.angle >= 30.0f)
									&& (this.angle < 60.0f)) {
								StickState.direction = 7;
							} else if ((this.angle >= 60.0f)
									&& (this.angle < 120.0f)) {
								StickState.direction = 3;
							} else if ((this.angle >= 120.0f)
									&& (this.angle < 150.0f)) {
								StickState.direction = 5;
							} else if ((this.angle >= 150.0f)
									&& (this.angle < 210.0f)) {
								StickState.direction = 0;
							} else if ((this.angle >= 210.0f)
									&& (this.angle < 240.0f)) {
								StickState.direction = 4;
							} else if ((this.angle >= 240.0f)
									&& (this.angle < 300.0f)) {
								StickState.direction = 2;
							} else if ((this.angle >= 300.0f)
									&& (this.angle < 330.0f)) {
								StickState.direction = 6;
							}
						}
					} else {
						StickState.direction = -1;
					}
					// Key events go out only on a change. The previous direction's keys get the
					// final-argument-1 events from sendDirectionKeys, then the new direction's
					// keys get final argument 0. Going from 5 to 3 sends right and up with 1, then
					// right with 0.
					if (StickState.lastDirection != StickState.direction) {
						this.sendDirectionKeys(StickState.lastDirection);
						switch (StickState.direction) {
						case 0:
							new TouchEvent(0, 0, KeyCodes.up, 1, 0).dispatchDelayed(this.eventSink);
							break;
						case 1:
							new TouchEvent(0, 0, KeyCodes.down, 1, 0).dispatchDelayed(this.eventSink);
							break;
						case 2:
							new TouchEvent(0, 0, KeyCodes.left, 1, 0).dispatchDelayed(this.eventSink);
							break;
						case 3:
							new TouchEvent(0, 0, KeyCodes.right, 1, 0).dispatchDelayed(this.eventSink);
							break;
						case 4:
							new TouchEvent(0, 0, KeyCodes.left, 1, 0).dispatchDelayed(this.eventSink);
							new TouchEvent(0, 0, KeyCodes.up, 1, 0).dispatchDelayed(this.eventSink);
							break;
						case 5:
							new TouchEvent(0, 0, KeyCodes.right, 1, 0).dispatchDelayed(this.eventSink);
							new TouchEvent(0, 0, KeyCodes.up, 1, 0).dispatchDelayed(this.eventSink);
							break;
						case 6:
							new TouchEvent(0, 0, KeyCodes.left, 1, 0).dispatchDelayed(this.eventSink);
							new TouchEvent(0, 0, KeyCodes.down, 1, 0).dispatchDelayed(this.eventSink);
							break;
						case 7:
							new TouchEvent(0, 0, KeyCodes.right, 1, 0).dispatchDelayed(this.eventSink);
							new TouchEvent(0, 0, KeyCodes.down, 1, 0).dispatchDelayed(this.eventSink);
							break;
						}
					}
					StickState.lastDirection = StickState.direction;
					this.showStickDirection(StickState.direction);
					handled = true;
				} else if ((actionMasked == MotionEvent.ACTION_DOWN) || (actionMasked == MotionEvent.ACTION_POINTER_DOWN)) {
					// Keys are hit-tested only on a down, so sliding a finger onto a key during
					// ACTION_MOVE does not press it.
					if (this.keyTouchEnabled == true) {
						for (int keyIndex = 0; keyIndex < this.keyLayouts
								.size(); ++keyIndex) {
							KeyLayout keyLayout = this.keyLayouts.get(keyIndex);
							// A key already held by a pointer is skipped, because every pointer is
							// examined again on each POINTER_DOWN and would otherwise press it
							// twice. The loop does not stop at the first hit, so overlapping keys
							// can all be pressed by one touch.
							if ((keyLayout.bounds.contains(
									touchX, touchY)
									== true)
									&& (keyLayout.pointerId == -1)) {
								keyLayout.pressed = true;
								keyLayout.pointerId = loopPointerId;
								keyLayout.togglePressed();
								keyPressed = true;
							}
						}
					} else {
						// Forwards the raw touch coordinates with zero for the other three
						// arguments, using dispatch rather than dispatchDelayed.
						new TouchEvent(touchX, touchY, 0, 0,
								0).dispatch(this.eventSink);
						handled = true;
					}
				}
			}
		}
	
		return handled || keyPressed;
	}

	/**
	 * A touch key view that holds its key code, its hit rectangle in screen pixels and the ID of
	 * the pointer holding it (-1 when free). handleTouch sets pressed and pointerId, then calls
	 * togglePressed, which resizes the view and sends the key event.
	 */
	public class KeyLayout extends FrameLayout {
		private int drawableRes = -1;
		private int keyCode = -1;
		private boolean pressed = false;
		private int pointerId = -1;
		/**
		 * Stays empty until set, and an empty Rect contains no point; addTouchKeys sets it for
		 * touchKey0.
		 */
		private Rect bounds = new Rect();

		public KeyLayout(Context context, int keyCode, int drawableRes) {
			super(context);
			this.drawableRes = drawableRes;
			this.keyCode = keyCode;
			setBackgroundResource(drawableRes);
		}

		/**
		 * The pressed flag is flipped from its value before the call: true grows the view by 4
		 * pixels and sends a key press, false shrinks it and sends a release. Callers must set
		 * pressed to the opposite of the state they want.
		 */
		public final void togglePressed() {
			if (this.pressed == true) {
				FrameLayout.LayoutParams localLayoutParams = (FrameLayout.LayoutParams) getLayoutParams();
				// The 4 pixel growth here and the shrink in the other branch cancel out over one
				// pass through each branch.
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

	/**
	 * A view that shows one stick image. It has no behaviour of its own; Collaborate handles the
	 * stick.
	 */
	public class StickLayout extends FrameLayout {
		private int drawableRes = -1;
		private int keyCode = -1;

		public StickLayout(Context context, int drawableRes) {
			super(context);
			this.drawableRes = drawableRes;
			setBackgroundResource(drawableRes);
		}
	}
}
