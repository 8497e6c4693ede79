// Stand-in for the second ad SDK, which is not rebuilt here: the listener type its ads report to.
package com.chartboost.sdk;

public abstract class b
{
	public void c() {}
	public void d() {}
	public void e() {}
	public void f() {}
	public void g() {}
	public void h() {}
}
