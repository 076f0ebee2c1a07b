// Stand-in for the FlowTextView library, which no registry here serves: a view that shows its text
// (setText and setTextSize, as SettingActivity calls them) without flowing it around child views.
package uk.co.deanwild.flowtextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FlowTextView extends TextView {

	public FlowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
