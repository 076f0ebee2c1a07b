// Stand-in for the ads library's listener: only the callback MainActivity overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}
}
