package com.zallavel;

import android.os.Handler;

/**
 * Touch data carried as a Message object; fields hold position, the touch id (a key code for key
 * events), kind and phase.
 */
final class TouchEvent
{
	public int touchX;
	public int touchY;
	public int touchId;
	public int eventKind;
	public int eventPhase;

	public TouchEvent(int x, int y, int touchId, int kind, int phase)
	{
		this.touchX = x;
		this.touchY = y;
		this.touchId = touchId;
		this.eventKind = kind;
		this.eventPhase = phase;
	}

	public final void dispatch(Handler eventHandler)
	{
		// Kinds 0 and 2 use message 4, which later 4s can remove; kind 1 uses message 2, which is
		// never removed.
		if (eventKind == 0)
		{
			// Front of queue so touches run before pending engine steps.
			eventHandler.sendMessageAtFrontOfQueue(eventHandler.obtainMessage(4, this));
		}
		else if (1 == eventKind)
		{
			eventHandler.sendMessageAtFrontOfQueue(eventHandler.obtainMessage(2, this));
		}
		else if(2==eventKind)
		{
			eventHandler.sendMessageAtFrontOfQueue(eventHandler.obtainMessage(4, this));
		}
	}
	
	public final void dispatchDelayed(Handler eventHandler)
	{
		// Goes to the back of the queue, 100 ms later.
		eventHandler.sendMessageDelayed(eventHandler.obtainMessage(2, this),100);
	}
}
