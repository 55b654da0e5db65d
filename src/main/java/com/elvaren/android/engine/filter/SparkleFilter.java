/*
 * Draws one textured quad per stored point, additively blended over whatever the current target
 * already holds. It samples the first sparkle texture on texture unit 2. Shader sources are taken
 * from the static strings when the constructor runs, so those must be assigned before any instance
 * is created. FilterChain reads isEnabled to decide whether sparkle passes and their blend take
 * part.
 */
package com.elvaren.android.engine.filter;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.elvaren.android.engine.gl.GLTexture;

import java.util.ArrayList;

public class SparkleFilter extends Filter {

	public static String vertexSource = "";
	public static String fragmentSource = "";

	/**
	 * False by default, in which case onDraw sets apply to 0 and issues no quad draws.
	 */
	private boolean enabled = false;

	public static int maxSparkles = 500;

	private int textureUnit = 2;

	private ArrayList<PointF> points;

	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

	private PointF offset = new PointF();
	private PointF scale = new PointF();

	private long startTime;

	private ArrayList<GLTexture> sparkleTextures = new ArrayList<GLTexture>();

	private boolean flipY;

	@Override
	public Object clone() {
		return duplicate();
	}

	@Override
	public Filter copy() {
		return duplicate();
	}

	public SparkleFilter() {
		super(vertexSource, fragmentSource);
		// Clears the base class's clearBeforeDraw flag for this filter, which draws its quads
		// additively over existing content.
		clearBeforeDraw = false;
	}

	@Override
	public void start() {
		super.start();
		startTime = System.currentTimeMillis();

		// Loads each texture in sparkleTextures when the filter starts, although onDraw only binds
		// the first one.
		for (int i = 0; i < sparkleTextures.size(); i++) {
			sparkleTextures.get(i).load();
		}
	}

	public void setPoints(ArrayList<PointF> newPoints) {
		// A null list is ignored. The points are copied into the filter's own list, but the PointF
		// objects themselves are shared with the caller.
		if (newPoints == null) return;
		if (points == null)
			points = new ArrayList<PointF>();

		points.clear();
		points.addAll(newPoints);
	}

	@Override
	protected void onDraw() {
		super.onDraw();

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
		// Only the first of sparkleTextures is used; with none, no texture is bound.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sparkleTextures.isEmpty() ? 0 : sparkleTextures.get(0).getTextureId());

		GLES20.glUniform1i(this.getHandle("sparkleTexture"), textureUnit);

		// Additive blending so the sparkles are drawn over the image.
		GLES20.glEnable(GLES20.GL_BLEND);
		// The GL_ONE, GL_ONE blend mode gives result = source + destination, so quad colour is
		// added to the image and only brightens it.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);

		if (enabled) {
			if (points != null && points.size() > 0) {
				GLES20.glUniform1i(this.getHandle("apply"), 1);

				for (int i = 0; i < points.size(); i++) {
					updatePosition(points.get(i));

					GLES20.glUniform2f(getHandle("translate"), offset.x * scale.x, offset.y * scale.y);
					GLES20.glUniform2f(getHandle("scale"), scale.x, scale.y);

					// Each point costs one four-vertex triangle-strip draw, with translate and
					// scale updated before it.
					GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
				}

			} else {
				GLES20.glUniform1i(this.getHandle("apply"), 0);
			}

		} else {
			GLES20.glUniform1i(this.getHandle("apply"), 0);
		}

		// Blending is switched off again so later filters draw unblended.
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	/**
	 * Only the points are carried over. The copy starts disabled, with no sparkle textures and
	 * with flipY false.
	 */
	public SparkleFilter duplicate() {
		SparkleFilter filter = new SparkleFilter();

		if (points != null) {
			filter.setPoints((ArrayList<PointF>) points.clone());
		}

		return filter;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	private void updatePosition(PointF point) {
		if (offset == null) {
			// Maps a normalized point to an offset from the centre. Example: (0.8, 0.2) with flipY
			// false gives (-(0.3), -1 * (-0.3)) = (-0.3, 0.3).
			offset = new PointF(-(point.x - 0.5f), (flipY ? 1 : -1 ) * (point.y - 0.5f));
		} else {
			offset.set(-(point.x - 0.5f), (flipY ? 1 : -1) * (point.y - 0.5f));
		}
	}
}
