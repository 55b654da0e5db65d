/*
 * Overlays animated face stickers in one draw; each FaceStickerData supplies a frame list, a
 * scale, a translation, its own uniform names and a texture unit. draw uploads the base uniforms
 * and binds the current frame of every sticker. It sets each sticker's scale and translation by
 * the mirror and flip flags, then sends rotation uniforms derived from rotationAngle and draws a
 * four-vertex strip. setRotationAngle adjusts the angle by the flip flags as they stand at that
 * moment, and copy deep-copies the sticker list.
 */
package com.elvaren.android.engine.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.elvaren.android.engine.gl.GLTexture;
import com.elvaren.android.engine.face.FaceStickerData;

import java.util.ArrayList;

public class StickerFilter extends Filter {

	public static String vertexSource = "";
	public static String vertexSourcePrefix = "";
	public static String vertexSourceSuffix = "";
	public static String fragmentSourcePrefix = "";
	public static String fragmentSourceSuffix = "";
	public static String fragmentClosing = "}";

	public static String fragmentSource = "";

	public static String fragmentSourceAlt = "";
	public static String fragmentSourceExtra = "";
	public static String vertexSourceAlt = "";
	public static String vertexSourceExtra = "";
	public static String fragmentClosingAlt = "}";

	private int viewWidth;
	private int viewHeight;
	private ArrayList<FaceStickerData> stickers;
	/**
	 * Picks the frame in each sticker's list by modulo, so 7 with three frames selects index 1.
	 */
	private int frameIndex;
	private float rotationAngle = 0.0f;

	private boolean mirrored = false;
	private boolean horizontallyFlipped = false;
	private boolean verticallyFlipped = false;

	@Override
	public Object clone() {
		return copy();
	}

	public StickerFilter() {
		super(vertexSource, fragmentSource);
	}

	public StickerFilter(ArrayList<FaceStickerData> stickers) {
		super(vertexSource, fragmentSource);

		this.stickers = stickers;
	}

	@Override
	public void draw(int textureId) {
		super.applyUniforms();

		GLES20.glUniform1f(getUniformLocation("stickerAlpha"), 1.0f);

		// Maps the angle so that 90 stays 90, 180 becomes 0, and 270 becomes -90 through the
		// branch below; mirroring then adds 90, turning -90 into 0 and 90 into 180.
		float actualAngle = rotationAngle % 180.0f;

		if (rotationAngle > 180.0f) {
			actualAngle = rotationAngle - 360.0f;
		}

		if (mirrored == true) {
			actualAngle += 90.0f;

        	if (actualAngle > 360.0f) {
        		actualAngle = (360.0f - actualAngle);
        	}
		}

		for (int i = 0; i < stickers.size(); i++) {
			FaceStickerData sticker = stickers.get(i);
			ArrayList<GLTexture> stickerTextures = sticker.getTextures();
			PointF scale = sticker.getTextureScale();
			PointF translate = sticker.getTextureCoord();

			if (stickerTextures != null && translate != null && scale != null) {
				// Each sticker uses its own texture unit, and its sampler uniform receives that
				// unit number. Every frame list must hold at least one texture, since an empty one
				// makes the modulo divide by zero.
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + sticker.getTextureId());
		        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, stickerTextures.get(frameIndex % stickerTextures.size()).getTextureId());

		        GLES20.glUniform1i(getUniformLocation(sticker.getTextureUniformName()), sticker.getTextureId());

				// When mirrored, a horizontal flip alone keeps the scale, both flips negate both
				// axes, and no horizontal flip negates x alone; unmirrored scales are sent as they
				// are.
				if (mirrored == true) {
					if (horizontallyFlipped == true) {
						if (verticallyFlipped == true) {
							GLES20.glUniform2f(getUniformLocation(sticker.getTextureScaleUniformName()), -scale.x, -scale.y);
						}
						else {
							GLES20.glUniform2f(getUniformLocation(sticker.getTextureScaleUniformName()), scale.x, scale.y);
						}
					}
					else {
						GLES20.glUniform2f(getUniformLocation(sticker.getTextureScaleUniformName()), -scale.x, scale.y);
					}
				}
				else {
					GLES20.glUniform2f(getUniformLocation(sticker.getTextureScaleUniformName()), scale.x, scale.y);
				}

				if (mirrored == true) {
					// The mirrored translation re-centres y around 0.5 and scales the offset:
					// translate.y 0.7 with scale.y 2 gives 0.2, then 1 + 0.3 × 2 = 1.6, which is
					// sent as -1.6. Unmirrored, both axes are simply multiplied by the scale.
					float yOrigin = translate.y - 0.5f;

					if (yOrigin > 0.5f) {
						yOrigin = 1.0f - (yOrigin - 0.5f) * scale.y;
					}
					else {
						yOrigin = 1.0f + (0.5f - yOrigin) * scale.y;
					}

					GLES20.glUniform2f(getUniformLocation(sticker.getTextureTranslateUniformName()), translate.x * scale.x, -yOrigin);
				}
				else {
					GLES20.glUniform2f(getUniformLocation(sticker.getTextureTranslateUniformName()), translate.x * scale.x, translate.y * scale.y);
				}

				GLES20.glUniform1i(getUniformLocation(sticker.getTextureEnableUniformName()), 1);
			}
			else {
				GLES20.glUniform1i(getUniformLocation(sticker.getTextureEnableUniformName()), 0);
			}
	    }

		// Radians of the adjusted angle, so -90 degrees gives -π/2.
		GLES20.glUniform1f(getUniformLocation("rotate"), (float) ((actualAngle / 180.0f) * Math.PI));

		// rotateC comes from cs = sin² and sn = cos² − cos of the angle itself in the first and
		// fourth ranges, and of the angle less 90 or 180 degrees in the second and third. For
		// example, 60 gives (0.75, -0.25) and 90 gives (1, 0). Each range reorders or complements
		// the pair, and an angle of 0 or above 360 matches no branch, leaving rotateC as last set.
		if (rotationAngle > 0.0f && rotationAngle <= 90.0f) {
        	float cs = (float) Math.sin(Math.PI * (rotationAngle / 180.0f)) * (float) Math.sin(Math.PI * (rotationAngle / 180.0f));
        	float sn = (float) Math.cos(Math.PI * (rotationAngle / 180.0f)) * (float) Math.cos(Math.PI * (rotationAngle / 180.0f))
        			- (float) Math.cos(Math.PI * (rotationAngle / 180.0f));
        	GLES20.glUniform2f(getUniformLocation("rotateC"), cs, sn);
        }
        else if (rotationAngle > 270.0f && rotationAngle <= 360.0f) {
        	float cs = (float) Math.sin(Math.PI * (rotationAngle / 180.0f)) * (float) Math.sin(Math.PI * (rotationAngle / 180.0f));
        	float sn = (float) Math.cos(Math.PI * (rotationAngle / 180.0f)) * (float) Math.cos(Math.PI * (rotationAngle / 180.0f))
        			- (float) Math.cos(Math.PI * (rotationAngle / 180.0f));
        	GLES20.glUniform2f(getUniformLocation("rotateC"), sn, cs);
        }
        else if (rotationAngle > 90.0f && rotationAngle <= 180.0f) {
        	float cs = (float) Math.sin(Math.PI * (rotationAngle / 180.0f) - Math.PI / 2) * (float) Math.sin(Math.PI * (rotationAngle / 180.0f) - Math.PI / 2);
        	float sn = (float) Math.cos(Math.PI * (rotationAngle / 180.0f) - Math.PI / 2) * (float) Math.cos(Math.PI * (rotationAngle / 180.0f) - Math.PI / 2)
        			- (float) Math.cos(Math.PI * (rotationAngle / 180.0f)  - Math.PI / 2);
        	GLES20.glUniform2f(getUniformLocation("rotateC"), 1 - sn, cs);
        }
        else if (rotationAngle > 180.0f && rotationAngle <= 270.0f) {
        	float cs = (float) Math.sin(Math.PI * (rotationAngle / 180.0f) - Math.PI) * (float) Math.sin(Math.PI * (rotationAngle / 180.0f) - Math.PI);
        	float sn = (float) Math.cos(Math.PI * (rotationAngle / 180.0f) - Math.PI) * (float) Math.cos(Math.PI * (rotationAngle / 180.0f) - Math.PI)
        			- (float) Math.cos(Math.PI * (rotationAngle / 180.0f) - Math.PI);
        	GLES20.glUniform2f(getUniformLocation("rotateC"), 1 - cs, 1 - sn);
        }

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	public void setRotationAngle(int rotationAngle) {
		// With both flips on, the angle turns by 180 degrees, so 90 becomes 270 and 270 becomes
		// 90. Otherwise a value above 360 loses one 360, so 450 becomes 90 but 800 only becomes
		// 440. Flip flags set later do not re-adjust a stored angle.
		this.rotationAngle = rotationAngle;

		if (verticallyFlipped == true && horizontallyFlipped == true) {
			if (this.rotationAngle > 180.0f) {
				this.rotationAngle -= 180.0f;
			}
			else {
				this.rotationAngle += 180.0f;
			}
		}
		else {
			if (this.rotationAngle > 360.0f) {
				this.rotationAngle -= 360.0f;
			}
		}
	}

	@Override
	public void updateTextures() {
		super.updateTextures();

		// Calls update on every frame texture of every sticker, not just the one that frameIndex
		// selects.
		for (int i = 0; i < stickers.size(); i++) {
			ArrayList<GLTexture> textures = stickers.get(i).getTextures();
			for (GLTexture texture : textures) {
				texture.update();
			}
		}
	}

	@Override
	public void resize(int width, int height) {
		super.resize(width, height);

		viewWidth = width;
		viewHeight = height;
	}

	@Override
	public Filter copy() {
		// Each sticker is duplicated through its own copy. The angle is set before the flips, so
		// the already adjusted angle carries over without a second 180 degree turn.
		ArrayList<FaceStickerData> copy = new ArrayList<FaceStickerData>();
		for (FaceStickerData data : stickers) {
			copy.add(data.copy());
		}

		StickerFilter filter = new StickerFilter(copy);
		filter.setMirrored(true);
		filter.setRotationAngle((int)rotationAngle);
		filter.setHorizontalFlip(horizontallyFlipped);
		filter.setVerticalFlip(verticallyFlipped);

		return filter;
	}

	@Override
	public void release() {
		for (FaceStickerData data : stickers) {
			data.release();
		}

		super.release();
	}

	public void setMirrored(boolean mirrored) {
		this.mirrored = mirrored;
	}

	public void setHorizontalFlip(boolean horizontallyFlipped) {
		this.horizontallyFlipped = horizontallyFlipped;
	}

	public void setVerticalFlip(boolean verticallyFlipped) {
		this.verticallyFlipped = verticallyFlipped;
	}
}
