/*
 * Asserts nothing: it fails only if start, drawing or the file write throws. NATIVE graphics mode
 * lets the decor view draw real pixels into the bitmap.
 */
package com.zallavel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cocos2dx.lib.l;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/** Starts the game as Android does, prints what reached the engine and saves the window to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame
{
	@Test
	public void start() throws Exception
	{
		Throughout20 activity = Robolectric.buildActivity(Throughout20.class).setup().get();
		ShadowLooper.idleMainLooper();
		for (String line : Game.engine())
			System.out.println(l.TAG + ": " + line);
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size as laid out by setup().
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// The path is relative to the working directory, and the target directory must already
		// exist or the stream cannot be opened.
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			// PNG is lossless, so the quality value 100 has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
