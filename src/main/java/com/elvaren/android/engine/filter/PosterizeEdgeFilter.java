/*
 * Applies posterizing plus edge outlining in one fragment shader. The shader runs a Sobel operator
 * on the red channel of the eight neighbouring texels and measures the gradient length. It then
 * quantizes each colour channel and turns pixels black where that length reaches the threshold.
 * Neighbour offsets come from texelWidth and texelHeight, which are texelScale divided by the
 * surface size. These are set through setSize or setTexelScale and uploaded on each draw by
 * applyUniforms.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

public class PosterizeEdgeFilter extends Filter {

	private int height;
	private int width;

	private float texelScale = 1.0f;
	private float threshold = 0.2f;
	private float quantization = 10.0f;

	/**
	 * One texel step in texture coordinates. For example, 1.0 / 720 ≈ 0.00139 on a 720-wide
	 * surface.
	 */
	private float texelWidth;

	private float texelHeight;

	@Override
	public Object clone() {
		return duplicate();
	}

	@Override
	public Filter copy() {
		return duplicate();
	}

	public PosterizeEdgeFilter() {
		super(
				"attribute vec4 aPosition;\n"
						+ "attribute vec4 aTextureCoord;\n" 
						+ "varying mediump vec2 vTextureCoord;\n"
						+ "void main() {\n" 
						+ "gl_Position = aPosition;\n" 
						+ "vTextureCoord = aTextureCoord.xy;\n"
						+ "}\n"
				
				,
				"precision mediump float;\n"
				
				 + "varying mediump vec2 vTextureCoord;\n"
				 
				 
				 +
				"uniform mediump sampler2D sTexture;\n" + 
				"uniform mediump float texelWidth;" + 
				"uniform mediump float texelHeight;" + 
				"mediump vec2 textureCoordinate;\n" + 
				"mediump vec2 leftTextureCoordinate;\n" + 
				"mediump vec2 rightTextureCoordinate;\n" + 
				"mediump vec2 topTextureCoordinate;\n" + 
				"mediump vec2 topLeftTextureCoordinate;\n" + 
				"mediump vec2 topRightTextureCoordinate;\n" + 
				"mediump vec2 bottomTextureCoordinate;\n" + 
				"mediump vec2 bottomLeftTextureCoordinate;\n" + 
				"mediump vec2 bottomRightTextureCoordinate;\n" + 
				"uniform lowp float threshold;" + 
				"uniform lowp float quantizationLevels;" + 
				"void main() {\n" 
				 +
				 "if (vTextureCoord.x > 0.0 && vTextureCoord.x < 1.0 && vTextureCoord.y > 0.0 && vTextureCoord.y < 1.0) {" +
				"mediump vec2 widthStep = vec2(texelWidth, 0.0);" + 
				
				"mediump vec2 heightStep = vec2(0.0, texelHeight);" + 
				"mediump vec2 widthHeightStep = vec2(texelWidth, texelHeight);" + 
				"mediump vec2 widthNegativeHeightStep = vec2(texelWidth, -texelHeight);" + 
				
				"leftTextureCoordinate = vTextureCoord - widthStep;" + 
				"rightTextureCoordinate = vTextureCoord + widthStep;" + 
				"topTextureCoordinate = vTextureCoord - heightStep;" + 
				"topLeftTextureCoordinate = vTextureCoord - widthHeightStep;" + 
				"topRightTextureCoordinate = vTextureCoord + widthNegativeHeightStep;" + 
				
				"bottomTextureCoordinate = vTextureCoord + heightStep;" + 
				"bottomLeftTextureCoordinate = vTextureCoord - widthNegativeHeightStep;" + 
				"bottomRightTextureCoordinate = vTextureCoord + widthHeightStep;" + 
				
				"mediump vec4 textureColor = texture2D(sTexture, vTextureCoord);" + 
				
				"float bottomLeftIntensity = texture2D(sTexture, bottomLeftTextureCoordinate).r;" + 
				"float topRightIntensity = texture2D(sTexture, topRightTextureCoordinate).r;" + 
				"float topLeftIntensity = texture2D(sTexture, topLeftTextureCoordinate).r;" + 
				"float bottomRightIntensity = texture2D(sTexture, bottomRightTextureCoordinate).r;" + 
				"float leftIntensity = texture2D(sTexture, leftTextureCoordinate).r;" + 
				"float rightIntensity = texture2D(sTexture, rightTextureCoordinate).r;" + 
				"float bottomIntensity = texture2D(sTexture, bottomTextureCoordinate).r;" + 
				"float topIntensity = texture2D(sTexture, topTextureCoordinate).r;" + 
				"float h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;" + 
				"float v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;" + 
				
				"float mag = length(vec2(h, v));" + 
				
				"mediump vec3 posterizedImageColor = floor((textureColor.rgb * quantizationLevels) + 0.5) / quantizationLevels;" + 
				"float thresholdTest = 1.0 - step(threshold, mag);" + 
				
				"gl_FragColor = vec4(posterizedImageColor * thresholdTest, textureColor.a);" + 
				 "}}"
				);
	}

	/**
	 * setTexelScale runs while width and height are still 0, so it only stores the scale. The
	 * explicit texel sizes assigned after it are what stand until the next setSize.
	 */
	public PosterizeEdgeFilter(float texelScale, float threshold, float quantization, float texelWidth, float texelHeight) {
		this();
		setTexelScale(texelScale);
		this.threshold = threshold;
		this.quantization = quantization;
		this.texelWidth = texelWidth;
		this.texelHeight = texelHeight;
	}
	
	@Override
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;

		// When the base class's sizeFixed flag is set, the stored width and height change but the
		// texel steps keep their earlier values.
		if (!sizeFixed) {
			texelWidth = texelScale / width;
			texelHeight = texelScale / height;
		}
	}
	
	public void setTexelScale(float texelScale) {
		this.texelScale = texelScale;
		
		// Before any positive size is known, the scale is only stored. It is applied on the next
		// setSize.
		if (width > 0 && height > 0) {
			texelWidth = this.texelScale / width;
			texelHeight = this.texelScale / height;
		}
	}

	@Override
	public void applyUniforms() {
		// Quantization example: with 10 levels, a channel value of 0.33 becomes floor(3.3 + 0.5) /
		// 10 = 0.3. With threshold 0.2, a gradient length of 0.25 gives step = 1, so the pixel is
		// output black with its alpha kept.
		GLES20.glUniform1f(getHandle("threshold"), threshold);
		GLES20.glUniform1f(getHandle("quantizationLevels"), quantization);
		GLES20.glUniform1f(getHandle("texelWidth"), texelWidth);
		GLES20.glUniform1f(getHandle("texelHeight"), texelHeight);

	}

	/**
	 * The copy keeps the current texel steps but not width or height, so setTexelScale on it only
	 * takes effect after a setSize.
	 */
	public PosterizeEdgeFilter duplicate() {
		return new PosterizeEdgeFilter(texelScale, threshold, quantization, texelWidth, texelHeight);
	}

}
