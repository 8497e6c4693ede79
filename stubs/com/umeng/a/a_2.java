// Stand-in for the analytics and online-settings SDK, which can't be had here: a(Context, String)
// reads the online setting of that name from the SharedPreferences file "online_settings" (null
// where none is set); the update and session calls do nothing.
package com.umeng.a;

import android.content.Context;

public final class a_2
{
	public static void c(Context context) {}
	public static void a(Context context) {}
	public static void b(Context context) {}

	public static String a(Context context, String name)
	{
		return context.getSharedPreferences("online_settings", Context.MODE_PRIVATE).getString(name, null);
	}
}
