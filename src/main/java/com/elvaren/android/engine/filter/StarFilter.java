/*
 * Feeds a star-drawing fragment shader, whose source is the static fragmentSource read at
 * construction. It uploads up to 25 star positions, two colours and a pair of 2x2 rotation
 * matrices. setSize builds the matrices from a 45-degree angle (0.785398 rad) scaled by the
 * surface's aspect ratio. applyUniforms then uploads everything on each draw, with stars applied
 * only when enabled and points exist. Before the first setSize, both matrix buffers hold zeros.
 */
package com.elvaren.android.engine.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.elvaren.base.util.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class StarFilter extends Filter {

	public static String fragmentSource = "";

	/**
	 * False by default, in which case applyUniforms sends apply = 0 and starSize = 0.
	 */
	private boolean starsEnabled = false;

	private double rotationAngle = 0.785398;

	private ArrayList<PointF> starPoints;
	private int starIndex = -1;

	private float offsetX = -1f;

	private float colorR = 1.0f;
	private float colorG = 1.0f;
	private float colorB = 1.0f;

	private float colorR2 = 1.0f;
	private float colorG2 = 1.0f;
	private float colorB2 = 1.0f;

	private long startTime;

	private float rotationMatrixLeft[] = new float[4];
	private float rotationMatrixRight[] = new float[4];

	/**
	 * These buffers are built once from the all-zero arrays and replaced on each setSize.
	 */
	FloatBuffer leftMatrixBuffer = toFloatBuffer(rotationMatrixLeft);
	FloatBuffer rightMatrixBuffer = toFloatBuffer(rotationMatrixRight);

	@Override
	public Object clone() {
		return duplicate();
	}

	@Override
	public Filter copy() {
		return duplicate();
	}

	public StarFilter() {
		super(
				"attribute vec4 aPosition;\n"
						+ "attribute vec4 aTextureCoord;\n" + "varying mediump vec2 vTextureCoord;\n"
						+ "void main() {\n" 
						+ "gl_Position = aPosition;\n" 
						+ "vTextureCoord = aTextureCoord.xy;\n"
						+ "}\n",
				fragmentSource
				);
		
		
	}

	@Override
	public void start() {
		super.start();
		startTime = System.currentTimeMillis();
		// The angle is reset here, but the matrices are rebuilt only by setSize.
		rotationAngle = 0.785398;
		
	}

	public void setStarPoints(ArrayList<PointF> points) {
		if (points == null) return;
		if (starPoints == null)
			starPoints = new ArrayList<PointF>();

		starPoints.clear();
		starPoints.addAll(points);
	}

	public void setStarColor(float r, float g, float b) {
		colorR = r;
		colorG = g;
		colorB = b;

		Logger.e("setStarColor : " + colorR + " " + colorG + " " + colorB);
	}

	@Override
	protected void applyUniforms() {
		GLES20.glUniform3f(getHandle("iColor"), colorR, colorG, colorB);
		GLES20.glUniform3f(getHandle("iColor2"), colorR2, colorG2, colorB2);

		// Points are packed as x, y pairs into 50 floats, so at most 25 stars are sent and any
		// beyond that are dropped. Slots with no star are filled with -1.
		if (starPoints != null && starPoints.size() > 0 && starsEnabled) {
			GLES20.glUniform1i(getHandle("apply"), 1);

			int length = 50;

			// Unused slots are filled with -1.
			float[] array = new float[length];
			for (int i = 0, j = 0; i < array.length; i += 2) {
				if (j < starPoints.size()) {
					array[i] = starPoints.get(j).x;
					array[i + 1] = starPoints.get(j).y;
					j++;
				} else {
					array[i] = -1;
					array[i + 1] = -1;
				}
			}

			int starSizeHandle = getHandle("starSize");
			// starSize is the float count, 50, not the number of stars.
			GLES20.glUniform1i(starSizeHandle, array.length);

			int pointHandle = getHandle("iPoint");
			GLES20.glUniform1fv(pointHandle, array.length, array, 0);


		} else {
			GLES20.glUniform1i(getHandle("starSize"), 0);
			GLES20.glUniform1i(getHandle("apply"), 0);
		}

		GLES20.glUniform1f(getHandle("iScale"), 0.000025f);

		int matrix = getHandle("leftMatrix45");
		GLES20.glUniformMatrix2fv(matrix, 1, false, leftMatrixBuffer);

		matrix = getHandle("rightMatrix45");
		GLES20.glUniformMatrix2fv(matrix, 1, false, rightMatrixBuffer);

	}


	public StarFilter duplicate() {
		StarFilter filter = new StarFilter();

		if (starPoints != null) {
			filter.setStarPoints((ArrayList<PointF>) starPoints.clone());
		}

		// Only the points and the first colour are copied. The second colour stays at white, and
		// stars start disabled.
		filter.setStarColor(colorR, colorG, colorB);
		
		return filter;
	}
	
	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		rotationAngle = 0.785398;
		
		// Example: for 1280x720, tmp = 720 / 1280 = 0.5625, so the angle is 0.785398 * 0.5625 ≈
		// 0.4418 rad, with cos ≈ 0.904 and sin ≈ 0.428. A zero width or height makes tmp 0 or NaN.
		double tmp = (double)Math.min(width, height) / (double)Math.max(width, height);
		Logger.e("david : PI4 - " + rotationAngle + " tmp - " + tmp + " result - " + rotationAngle * (tmp - rotationAngle));
		
		// Scale the angle by the aspect ratio.
		rotationAngle = rotationAngle * tmp;

		Arrays.fill(rotationMatrixLeft, 0.0f);
		Arrays.fill(rotationMatrixRight, 0.0f);
		
		// Read column-major, as glUniformMatrix2fv does with transpose false, the two arrays are
		// transposes of each other. They therefore rotate by the same angle in opposite
		// directions.
		rotationMatrixLeft[0] = (float) Math.cos(rotationAngle);
		rotationMatrixLeft[1] = (float) -Math.sin(rotationAngle);
		rotationMatrixLeft[2] = (float) Math.sin(rotationAngle);
		rotationMatrixLeft[3] = (float) Math.cos(rotationAngle);
		
		rotationMatrixRight[0] = (float) Math.cos(rotationAngle);
		rotationMatrixRight[1] = (float) Math.sin(rotationAngle);
		rotationMatrixRight[2] = (float) -Math.sin(rotationAngle);
		rotationMatrixRight[3] = (float) Math.cos(rotationAngle);
		
		leftMatrixBuffer = toFloatBuffer(rotationMatrixLeft);
		leftMatrixBuffer.position(0);
		rightMatrixBuffer = toFloatBuffer(rotationMatrixRight);
		rightMatrixBuffer.position(0);
	}
	private FloatBuffer toFloatBuffer(final float[] original) {
		
		// GL calls need a direct buffer in native byte order, and each float takes 4 bytes. The
		// position is reset to 0 so GL reads from the first element.
		final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(original.length * 4);
	
		byteBuffer.order(ByteOrder.nativeOrder());
	
		final FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
	
		floatBuffer.put(original);
	
		floatBuffer.position(0);
	
		return floatBuffer;
	
		}

}
