// Stand-in for the native game engine's Java bridge, which is not rebuilt here. Each call logs one
// line under the tag "engine", naming the call and its arguments; i() also asks the activity for
// its render view, as the engine does at start.
package com.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.zallavel.Throughout20;

public final class l
{
	public static final String TAG = "engine";
	public static Handler m;
	public static Activity ca;

	public static void a() { Log.i(TAG, "a"); }
	public static void b() { Log.i(TAG, "b"); }
	public static void e(Surface surface, int textureId, SurfaceTexture texture) { Log.i(TAG, "e " + surface + " " + textureId + " " + texture); }
	public static void h() { Log.i(TAG, "h"); }
	public static void j() { Log.i(TAG, "j"); }
	public static void m(int x, int y, int id, int kind, int phase) { Log.i(TAG, "m " + x + " " + y + " " + id + " " + kind + " " + phase); }
	public static void n() { Log.i(TAG, "n"); }
	public static void o() { Log.i(TAG, "o"); }
	public static void p() { Log.i(TAG, "p"); }
	public static void w() { Log.i(TAG, "w"); }

	public static void i(Context context, int width, int height, float scaleX, float scaleY, float offset)
	{
		Log.i(TAG, "i " + width + " " + height + " " + scaleX + " " + scaleY + " " + offset);
		Throughout20.instance.setupRenderView(1);
	}
}
