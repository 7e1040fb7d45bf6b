// Replacement for the MaterialShowcaseView library's view (no registry here serves it): a dimmed overlay over the
// activity that outlines its target, with its content text and a dismiss button.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends LinearLayout {
	private final TextView content;
	private final Button dismiss;
	private final Paint paint = new Paint();
	private View target;
	private boolean rectangle;

	MaterialShowcaseView(Activity activity) {
		super(activity);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xCC000000);
		setClickable(true);
		setWillNotDraw(false);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		paint.setColor(Color.WHITE);
		content = new TextView(activity);
		content.setTextColor(Color.WHITE);
		addView(content);
		dismiss = new Button(activity);
		addView(dismiss);
	}

	void show(Activity activity, Runnable onDismiss) {
		dismiss.setOnClickListener(v -> {
			((ViewGroup) getParent()).removeView(this);
			onDismiss.run();
		});
		((ViewGroup) activity.getWindow().getDecorView()).addView(this, -1, -1);
	}

	/**
	 * Only strokes a white outline over the dimmed background, whereas the library clears the
	 * target's shape so the target shows through.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int[] t = new int[2], me = new int[2];
		target.getLocationInWindow(t);
		getLocationInWindow(me);
		float x = t[0] - me[0], y = t[1] - me[1], w = target.getWidth(), h = target.getHeight();
		if (rectangle) {
			canvas.drawRect(x, y, x + w, y + h, paint);
		} else {
			// Circle radius is half the larger side: a 100x40 target gets radius 50 around its
			// centre.
			canvas.drawCircle(x + w / 2, y + h / 2, Math.max(w, h) / 2, paint);
		}
	}

	public static class Builder {
		private final MaterialShowcaseView view;

		public Builder(Activity activity) {
			view = new MaterialShowcaseView(activity);
		}

		public Builder setContentText(int resId) {
			view.content.setText(resId);
			return this;
		}

		public Builder setDismissText(int resId) {
			view.dismiss.setText(resId);
			return this;
		}

		public Builder setTarget(View target) {
			view.target = target;
			return this;
		}

		public Builder withRectangleShape() {
			view.rectangle = true;
			return this;
		}

		public MaterialShowcaseView build() {
			return view;
		}
	}
}
