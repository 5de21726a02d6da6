/*
 * Shows a direction arrow bitmap that is turned by chained rotate animations. setOrientation turns
 * each new heading into one or two RotationStep entries, splitting a turn that crosses north, and
 * adds the display rotation to every angle. runNextRotation takes one step off the queue and is
 * called again from the end callback of that step's animation. The queue and the arrow's current
 * animation are the state the two methods share.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class DirectionControl extends RelativeLayout {

	/**
	 * Child view that stretches its bitmap over its whole area; bounds follow the size given in
	 * onSizeChanged.
	 */
	private class ArrowView extends View {

		private Rect bounds;

		private Bitmap bitmap;

		public ArrowView(Context context) {
			super(context);
			bounds = new Rect();
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		protected void finalize() throws Throwable {
			if (this.bitmap != null) {
				this.bitmap.recycle();
				this.bitmap = null;
			}
			super.finalize();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (bitmap == null)
				return;
			try {
				Rect src = new Rect();
				src.right = bitmap.getWidth();
				src.bottom = bitmap.getHeight();
				canvas.drawBitmap(bitmap, src, bounds, null);
			} catch (Exception ex) {
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			this.bounds.right = w;
			this.bounds.bottom = h;
			super.onSizeChanged(w, h, oldw, oldh);
		}
	}

	private float currentOrientation = 0;

	private ArrowView arrowView;

	private ArrayList<RotationStep> pendingRotations;

	private Display display;

	public DirectionControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public DirectionControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * A null context leaves the queue, arrow and display unset. The display comes from the
	 * Activity's window manager when possible, otherwise from the system window service.
	 */
	private void init(Context context) {
		if (context == null)
			return;

		pendingRotations = new ArrayList<RotationStep>();

		arrowView = new ArrowView(context);
		arrowView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		updateArrowImage(false);

		super.addView(arrowView);

		if (!(context instanceof Activity)) {
			display = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			return;
		}

		display = ((Activity) context).getWindowManager().getDefaultDisplay();
	}

	private void runNextRotation() {

		if (pendingRotations.size() == 0)
			return;

		RotationStep rs = pendingRotations.get(0);
		pendingRotations.remove(0);

		float rotateFrom = rs.getFromDegrees();
		float rotateTo = rs.getToDegrees();
		// Zero-length steps are dropped and the next queued step is tried at once.
		if (rotateFrom - rotateTo == 0) {
			runNextRotation();
			return;
		}

		// The duration in milliseconds equals the absolute angle change, one millisecond per
		// degree; e.g. 30 to 0.01 lasts 29 ms.
		float rotateSpeed = rotateFrom - rotateTo < 0 ? -(rotateFrom - rotateTo)
				: (rotateFrom - rotateTo);

		RotateAnimation rotateAnimation = new RotateAnimation(rotateFrom,
				rotateTo, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);

		rotateAnimation.setDuration((long) rotateSpeed);
		rotateAnimation.setRepeatCount(0);
		// Keeping the end state leaves the arrow at the target angle, so the next step starts
		// where this one stopped.
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setFillEnabled(true);

		arrowView.startAnimation(rotateAnimation);

		// Each finished step starts the next one from here.
		rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				runNextRotation();
			}
		});
	}

	public void updateArrowImage(boolean isMocking) {
		Resources res = getResources();
		Bitmap arrowBmp = BitmapFactory.decodeResource(res,
				isMocking ? R.drawable.arrow : R.drawable.ic_status_direction);
		arrowView.setBitmap(arrowBmp);
		arrowView.invalidate();
	}

	public void setOrientation(float orientation) {

		float fromAngle = currentOrientation;
		float toAngle = orientation;
		float resumeAngle = 0;
		boolean split = false;

		// -1000 stands for no previous heading: the turn starts just off north, on the side
		// nearest the target.
		if (fromAngle == -1000f) {
			fromAngle = toAngle > 180 ? 359.09f : 0.01f;
			split = false;
		} else {
			// crossing north clockwise or counter-clockwise is done in two steps
			if (currentOrientation < 90 && toAngle > 270) {
				// E.g. 30 to 300 becomes 30 to 0.01, then 359.09 to 300, instead of a 270-degree
				// turn the long way.
				fromAngle = 0.01f;
				resumeAngle = 359.09f;
				split = true;
			}

			if (currentOrientation > 270 && toAngle < 90) {
				fromAngle = 359.09f;
				resumeAngle = 0.01f;
				split = true;
			}
		}

		// Display.getRotation returns a quarter-turn index, so each step is shifted by 0, 90, 180
		// or 270 degrees.
		float displayOffset = display.getRotation() * 90f;

		// An animation that never started (the arrow is not drawn, e.g. a hidden panel) never
		// ends, so it is replaced together with the steps queued behind it.
		Animation running = arrowView.getAnimation();
		boolean busy = running != null && running.hasStarted() && !running.hasEnded()
				&& arrowView.isShown();
		// When idle, steps left from earlier calls are discarded so only the latest heading
		// animates; when busy, the new steps wait behind the running one.
		if (!busy)
			pendingRotations.clear();
		
		if (split) {
			pendingRotations.add(new RotationStep(currentOrientation+displayOffset, fromAngle+displayOffset));
			pendingRotations.add(new RotationStep(resumeAngle+displayOffset, toAngle+displayOffset));
		} else {
			pendingRotations.add(new RotationStep(fromAngle+displayOffset, toAngle+displayOffset));
		}

		if (!busy)
			runNextRotation();

		// Stored without the display offset, so the next call compares raw headings.
		this.currentOrientation = orientation;
	}
}
