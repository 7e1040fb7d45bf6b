// Replacement for the MaterialShowcaseView library's sequence (no registry here serves it): shows its items one at a
// time, each after the config's delay; a sequence shown through is kept as done under its id and not shown again.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
	public interface OnSequenceItemDismissedListener {
		void onDismiss(MaterialShowcaseView itemView, int position);
	}

	private final Activity activity;
	private final String id;
	private final SharedPreferences prefs;
	private final List<MaterialShowcaseView> items = new ArrayList<>();
	private ShowcaseConfig config = new ShowcaseConfig();
	private OnSequenceItemDismissedListener listener;
	private int position;

	public MaterialShowcaseSequence(Activity activity, String id) {
		this.activity = activity;
		this.id = id;
		prefs = activity.getSharedPreferences("material_showcaseview_prefs", 0);
	}

	public void setConfig(ShowcaseConfig config) {
		this.config = config;
	}

	public void addSequenceItem(MaterialShowcaseView item) {
		items.add(item);
	}

	public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
		this.listener = listener;
	}

	public void start() {
		if (!prefs.getBoolean(id, false)) {
			showNext();
		}
	}

	private void showNext() {
		if (position == items.size()) {
			prefs.edit().putBoolean(id, true).apply();
			return;
		}
		final MaterialShowcaseView item = items.get(position);
		new Handler(Looper.getMainLooper()).postDelayed(() -> item.show(activity, () -> {
			if (listener != null) {
				listener.onDismiss(item, position);
			}
			position++;
			showNext();
		}), config.delay);
	}
}
