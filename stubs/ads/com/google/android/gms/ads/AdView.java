// Stand-in for the ads library's banner view: no network, no real ads. It shows as the plain strip
// its layout gives it, and takes the calls MainActivity makes.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
