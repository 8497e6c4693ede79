package com.zallavel;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cocos2dx.lib.l;

/**
 * Plain surface view that hands the engine the surface it draws on, as Instantaneously's renderer
 * does for its texture.
 */
public class Consistency extends SurfaceView implements SurfaceHolder.Callback
{
	public Consistency(Context context)
	{
		super(context);
		// Without this registration surfaceCreated never runs, and the engine never receives this
		// view's surface.
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// The engine gets the view's Surface with texture id 0 and no SurfaceTexture.
		l.e(holder.getSurface(), 0, null);
		// Message 3 makes ForwardingHandler run l.w on the handler's thread.
		Throughout20.eventHandler.sendEmptyMessage(3);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
}
