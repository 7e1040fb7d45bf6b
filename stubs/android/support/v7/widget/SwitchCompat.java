// Stand-in for appcompat's SwitchCompat (served only as an AAR, which Maven can't use): a plain Switch.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchCompat extends Switch {
	public SwitchCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
