/*
 * Draws a circular progress ring: a translucent outer disc, a white inner disc, and a green arc
 * that grows clockwise from the top. An inner Animation sets the lit arc's angle each frame and
 * requests a redraw. Callers prepare it with initProgress and run it with startProgress, or call
 * startProgress(p, duration) to do both. When the animation ends with the ring full, the
 * registered listener is told.
 */
package com.qualelio.meefan.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.qualelio.meefan.MeeFanApplication;

/**
 * 圆环进度
 */
public class CircleBarView extends View implements Animation.AnimationListener {

	private Paint progressPaint;
	private Paint bgPaint;
	private Paint bgInnerPaint;
	private int width, height;
	private float startAngle;
	private float sweepAngle; // 总的进度
	private float progressNum;
	private float progressSweepAngle; // 进度，亮圈
	private int strokeWidth = 15;
	private CircleAnim anim;
	private LoadingListener listener;

	public CircleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		progressPaint = new Paint();
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setColor(Color.GREEN);
		progressPaint.setAntiAlias(true);
		progressPaint.setStrokeWidth(strokeWidth);
		bgPaint = new Paint();
		bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		bgPaint.setColor(Color.argb(0x80, 255, 255, 255));
		bgPaint.setAntiAlias(true);
		bgPaint.setStrokeWidth(strokeWidth);
		bgInnerPaint = new Paint();
		bgInnerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		bgInnerPaint.setColor(Color.WHITE);
		bgInnerPaint.setAntiAlias(true);
		bgInnerPaint.setStrokeWidth(strokeWidth);

		// 起始角度
		progressNum = 0;
		progressSweepAngle = 0;
		// On an Android canvas 0 degrees points to 3 o'clock and angles grow clockwise, so 270
		// starts every arc at 12 o'clock.
		startAngle = 270;
		sweepAngle = 360;

		anim = new CircleAnim();
		anim.setAnimationListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec); // 宽
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec); // 高
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			// Any mode other than EXACTLY, such as wrap_content, falls back to 200dp on this axis.
			width = dp2px(200);
		}
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			height = dp2px(200);
		}
		setMeasuredDimension(width, height);
	}

	public int dp2px(float dp) {
		final float scale = MeeFanApplication.getInstance().getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel; at density 2.0, 200dp gives
		// 400px.
		return (int) (dp * scale + 0.5f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 定义的圆弧的形状和大小的界限
		RectF bg = new RectF(strokeWidth / 2, strokeWidth / 2, width + strokeWidth / 2 - strokeWidth, height + strokeWidth / 2 - strokeWidth);
		// The inner disc is inset by a fifth of each dimension, so a 500px width spans 100 to 400.
		RectF innerBg = new RectF(width / 5, height / 5, width - width / 5, height - height / 5);
		// 根据进度画圆弧
		canvas.drawArc(bg, startAngle, sweepAngle, false, bgPaint);
		canvas.drawArc(innerBg, startAngle, sweepAngle, false, bgInnerPaint);
		canvas.drawArc(bg, startAngle, progressSweepAngle, false, progressPaint);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The listener fires only when the lit arc has reached the full sweep.
		if (progressSweepAngle >= sweepAngle && listener != null) {
			listener.onEnd();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	public void setLoadingListener(LoadingListener listener) {
		this.listener = listener;
	}

	public class CircleAnim extends Animation {
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// Moves from the start angle to the full sweep as interpolatedTime goes from 0 to 1;
			// with progressNum 90, halfway gives 90 + 270 × 0.5 = 225.
			progressSweepAngle = progressNum + (sweepAngle - progressNum) * interpolatedTime;
			postInvalidate();
		}
	}

	public interface LoadingListener {
		void onEnd();
	}

	public void initProgress(int duration) {
		initProgress(0, duration);
	}

	public void initProgress(float p, int duration) {
		progressNum = p;
		progressSweepAngle = 0;
		// p is in degrees, so only the unfinished share of the time is used; with 3000 ms and p
		// 90, that is 3000 − 750 = 2250 ms.
		anim.setDuration((int) (duration - p * duration / sweepAngle)); // 转一圈多少时间
		anim.setRepeatCount(0);
	}

	public void startProgress() {
		startAnimation(anim);
	}

	public void startProgress(int duration) {
		startProgress(0, duration);
	}

	public void startProgress(float p, int duration) {
		initProgress(p, duration);
		startProgress();
	}

	public void stopProgress() {
		clearAnimation();
	}

}
