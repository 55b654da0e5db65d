/*
 * Runs an ordered list of filters over one input texture, each filter paired with an optional
 * intermediate canvas. A pass with a canvas renders offscreen, and its texture becomes the input
 * of later passes. A pass without one renders to the final destination. Two optional branches are
 * gated by the first filter of a given type: the skin-tone passes (SkinToneFilter and both
 * smoothing filters) and the sparkle passes. The sparkle output is kept apart from the main image
 * and merged back by a TextureBlendFilter. The three render methods share this routing and differ
 * only in how the final passes are drawn and where they go.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;
import android.util.Pair;

import com.elvaren.android.engine.gl.GlCanvas;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class FilterChain extends CameraEngineView {


	/**
	 * Both copy and clone return deepCopy, so the new chain holds separate filter objects.
	 */
	@Override
	public CameraEngineView copy() {
		return deepCopy();
	}

	@Override
	public Object clone() {
		return deepCopy();
	}

	public FilterChain(Filter... filters) {
		this(Arrays.asList(filters));
	}

	public FilterChain(Collection<Filter> filters) {
		super(filters);
	}

	/**
	 * Final passes bind the given canvas, or the default framebuffer 0 when the canvas is null,
	 * and draw with the supplied vertex and texture buffers.
	 */
	@Override
	public void renderChain(int textureID, GlCanvas canvas, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
		// main is the running image. target starts as the untouched input and is replaced by a
		// SparkleFilter's output once such a pass renders into its own canvas.
		int target = textureID;
		int main = target;

		// Both flags are read once per call, so toggling a filter takes effect on the next frame.
		boolean plastic = isGlowEnabled();
		boolean sparkle = isSparkleEnabled();

		for (int i = 0; i < filterTargets.size(); i++) {
			Pair<Filter, GlCanvas> p = filterTargets.get(i);

			boolean found = false;
			if (p.first != null) {
				String name = p.first.getName();

				if (name != null) {
					// The match is made on getName against the simple class name rather than on
					// the type, so a filter reporting another name takes the generic path below.
					if (name.equals(SkinToneFilter.class.getSimpleName())) {
						if (!plastic) continue;

						found = true;
						// The skin tone pass always gets the original input texture.
						if (p.second != null) {
							p.second.bind();
							GLES20.glViewport(0, 0, p.second.getWidth(), p.second.getHeight());

							// The skin tone pass receives both the original input and the current
							// running image.
							p.first.render(textureID, main);
							main = p.second.getTextureId();

						} else {
							if (canvas != null) {
								canvas.bind();
							} else {
								GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
							}

							p.first.draw(textureID, main, vertexBuffer, textureBuffer);
						}
					} else if (name.equals(TextureBlendFilter.class.getSimpleName())) {
						// With sparkle off, a final blend pass still runs with 0 as its second
						// texture so the image reaches the output; an intermediate blend pass is
						// skipped, and main passes through unchanged.
						if (!sparkle) {
							if (p.second == null) {
								if (canvas != null) {
									canvas.bind();
								} else {
									GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
								}

								p.first.render(main, 0);
							}

							continue;
						}

						found = true;
						if (p.second != null) {
							p.second.bind();
							GLES20.glViewport(0, 0, p.second.getWidth(), p.second.getHeight());

							// This combines the running image with target. That is the sparkle
							// layer if a SparkleFilter pass with a canvas ran earlier, and the
							// original input otherwise.
							p.first.render(main, target);
							main = p.second.getTextureId();

						} else {
							if (canvas != null) {
								canvas.bind();
							} else {
								GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
							}

							p.first.draw(main, target, vertexBuffer, textureBuffer);
						}
					}
				}

				// The generic path also takes filters whose name is null.
				if (!found) {
					if (!plastic && p.first != null && p.first instanceof SkinSmoothWidthFilter) {
						continue;
					}
					if (!plastic && p.first != null && p.first instanceof SkinSmoothHeightFilter) {
						continue;
					}

					if (!sparkle && p.first != null && p.first instanceof SparkleFilter) {
						continue;
					}

					if (p.second != null) {
						p.second.bind();
						GLES20.glViewport(0, 0, p.second.getWidth(), p.second.getHeight());

						p.first.render(main, main);
						// Example: with [A with canvas a, SparkleFilter with canvas b,
						// TextureBlendFilter without canvas], main becomes a and target becomes b,
						// and the blend draws (a, b) to the output. A's image is never overwritten
						// by the sparkle pass.
						if (p.first != null && p.first instanceof SparkleFilter) {
							target = p.second.getTextureId();
						} else {
							main = p.second.getTextureId();
						}

					} else {
						if (canvas != null) {
							canvas.bind();
						} else {
							GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
						}

						// main is left unchanged here, so any later pass still reads the last
						// offscreen texture.
						p.first.draw(main, vertexBuffer, textureBuffer);
					}
				}
			}
		}
	}

	/**
	 * Uses the same routing as renderChain, but final passes bind the given framebuffer id instead
	 * of a canvas.
	 */
	@Override
	public void renderChainToFbo(int textureID, int fbo, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
		int target = textureID;
		int main = target;

		boolean plastic = isGlowEnabled();
		boolean sparkle = isSparkleEnabled();

		for (int i = 0; i < filterTargets.size(); i++) {
			Pair<Filter, GlCanvas> p = filterTargets.get(i);

			boolean found = false;
			if (p.first != null) {
				String name = p.first.getName();

				if (name != null) {
					if (name.equals(SkinToneFilter.class.getSimpleName())) {
						if (!plastic) continue;

						found = true;
						if (p.second != null) {
							p.second.bind();
							GLES20.glViewport(0, 0, p.second.getWidth(), p.second.getHeight());

							p.first.render(textureID, main);
							main = p.second.getTextureId();

						} else {
							GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
							p.first.draw(textureID, main, vertexBuffer, textureBuffer);
						}
					} else if (name.equals(TextureBlendFilter.class.getSimpleName())) {
						if (!sparkle) {
							if (p.second == null) {
								GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
								p.first.render(main, 0);

							}

							continue;
						}

						found = true;
						if (p.second != null) {
							p.second.bind();
							GLES20.glViewport(0, 0, p.second.getWidth(), p.second.getHeight());

							p.first.render(main, target);
							main = p.second.getTextureId();

						} else {
							GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
							p.first.draw(main, target, vertexBuffer, textureBuffer);
						}
					}
				}

				if (!found) {
					if (!plastic && p.first != null && p.first instanceof SkinSmoothWidthFilter) {
						continue;
					}
					if (!plastic && p.first != null && p.first instanceof SkinSmoothHeightFilter) {
						continue;
					}

					if (!sparkle && p.first != null && p.first instanceof SparkleFilter) {
						continue;
					}

					if (p.second != null) {
						p.second.bind();
						GLES20.glViewport(0, 0, p.second.getWidth(), p.second.getHeight());
						// Only this variant clears each intermediate canvas before rendering into
						// it.
						GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

						p.first.render(main, main);
						if (p.first != null && p.first instanceof SparkleFilter) {
							target = p.second.getTextureId();
						} else {
							main = p.second.getTextureId();
						}
					} else {
						GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
						p.first.draw(main, vertexBuffer, textureBuffer);
					}
				}
			}
		}
	}

	/**
	 * Uses the same routing again, but final passes call render instead of draw, so no vertex or
	 * texture buffers are involved.
	 */
	@Override
	public void renderChainTo(int textureID, GlCanvas canvas) {
		int target = textureID;
		int main = target;

		boolean plastic = isGlowEnabled();
		boolean sparkle = isSparkleEnabled();

		for (int i = 0; i < filterTargets.size(); i++) {
			Pair<Filter, GlCanvas> p = filterTargets.get(i);

			boolean found = false;
			if (p.first != null) {
				String name = p.first.getName();

				if (name != null) {
					if (name.equals(SkinToneFilter.class.getSimpleName())) {
						if (!plastic) continue;

						found = true;
						if (p.second != null) {
							p.second.bind();
							GLES20.glViewport(0, 0, p.second.getWidth(), p.second.getHeight());

							p.first.render(textureID, main);
							main = p.second.getTextureId();

						} else {
							if (canvas != null) {
								canvas.bind();
							} else {
								GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
							}

							p.first.render(textureID, main);
						}
					} else if (name.equals(TextureBlendFilter.class.getSimpleName())) {
						if (!sparkle) {
							if (p.second == null) {
								if (canvas != null) {
									canvas.bind();
								} else {
									GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
								}

								p.first.render(main, 0);

							}

							continue;
						}

						found = true;
						if (p.second != null) {
							p.second.bind();
							GLES20.glViewport(0, 0, p.second.getWidth(), p.second.getHeight());

							p.first.render(main, target);
							main = p.second.getTextureId();

						} else {
							if (canvas != null) {
								canvas.bind();
							} else {
								GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
							}

							p.first.render(main, target);
						}
					}
				}

				if (!found) {
					if (!plastic && p.first != null && p.first instanceof SkinSmoothWidthFilter) {
						continue;
					}
					if (!plastic && p.first != null && p.first instanceof SkinSmoothHeightFilter) {
						continue;
					}

					if (!sparkle && p.first != null && p.first instanceof SparkleFilter) {
						continue;
					}

					if (p.second != null) {
						p.second.bind();
						GLES20.glViewport(0, 0, p.second.getWidth(), p.second.getHeight());

						p.first.render(main, main);
						if (p.first != null && p.first instanceof SparkleFilter) {
							target = p.second.getTextureId();
						} else {
							main = p.second.getTextureId();
						}

					} else {
						if (canvas != null) {
							canvas.bind();
						} else {
							GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
						}

						p.first.render(main, main);
					}
				}
			}
		}
	}

	/**
	 * The first SkinToneFilter in the list decides. With none present the result is true, so the
	 * smoothing passes are kept.
	 */
	private boolean isGlowEnabled() {
		for (int i = 0; i < filterTargets.size(); i++) {
			Pair<Filter, GlCanvas> p = filterTargets.get(i);

			if (p.first != null && p.first instanceof SkinToneFilter) {
				return ((SkinToneFilter) p.first).isSkinEnabled();
			}
		}

		return true;
	}

	/**
	 * The first SparkleFilter's enabled flag decides. With none present the result is true, so
	 * blend passes take their full path.
	 */
	private  boolean isSparkleEnabled() {
		for (int i = 0; i < filterTargets.size(); i++) {
			Pair<Filter, GlCanvas> p = filterTargets.get(i);

			if (p.first != null && p.first instanceof SparkleFilter) {
				return ((SparkleFilter) p.first).isEnabled();
			}
		}

		return true;
	}

	/**
	 * Each filter is copied through its own copy(). A null entry in filters would throw at
	 * f.copy().
	 */
	public FilterChain deepCopy() {
		Collection<Filter> filters = new ArrayList<>();
		for (Filter f : this.filters) {
			filters.add(f.copy());
		}

		return new FilterChain(filters);
	}
}
