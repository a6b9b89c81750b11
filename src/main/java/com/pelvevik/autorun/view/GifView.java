/*
 * Decodes the android:src resource as a Movie while the view is inflated and, when that works,
 * replaces normal drawing with a looping frame that is scaled to fit and centred. Each drawn frame
 * schedules the next, so playback continues while the view stays visible. Views created with only
 * a Context never decode a movie and draw as a plain ImageView.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * ImageView that plays its android:src when that is a GIF (frames drawn scaled to fit the view);
 * any other image is shown as a plain ImageView shows it.
 */
public class GifView extends ImageView {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private Movie movie;
	private long movieStart = 0;

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		// 0 means src is absent or is not a resource reference, and the view then draws as a plain
		// ImageView.
		int resId = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
		if (resId == 0) {
			return;
		}
		InputStream in = null;
		try {
			in = getResources().openRawResource(resId);
			Movie decoded = Movie.decodeStream(in);
			// A positive duration is required because onDraw takes the elapsed time modulo the
			// duration; on failure movie stays null.
			if (decoded != null && decoded.duration() > 0) {
				movie = decoded;
				setLayerType(LAYER_TYPE_SOFTWARE, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			super.onDraw(canvas);
			return;
		}
		long now = SystemClock.uptimeMillis();
		// 0 marks not started, so the first drawn frame fixes the start and frame time counts from
		// then.
		if (movieStart == 0) {
			movieStart = now;
		}
		// Elapsed time wraps by the duration to loop: with a 1000 ms GIF, 2500 ms after the start
		// shows the frame at 500 ms.
		movie.setTime((int) ((now - movieStart) % movie.duration()));
		float scaleX = getWidth() / (float) Math.max(1, movie.width());
		float scaleY = getHeight() / (float) Math.max(1, movie.height());
		// The smaller scale keeps the whole frame inside the view: a 100x50 GIF in a 300x300 view
		// scales by 3 to 300x150 and is shifted down 75 px to centre it.
		float scale = Math.min(scaleX, scaleY);
		canvas.save();
		canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restore();
		if (getVisibility() == VISIBLE) {
			// The next frame is requested only while the view is visible; once hidden, frames stop
			// until something redraws the view.
			postInvalidateOnAnimation();
		}
	}
}
