/*
 * Keeps at most one instance of each skin filter, built on first use by its getter and marked
 * retained. releaseAll releases and nulls every held filter, so the next getter call builds a
 * fresh one. The tone filter is the only one that takes the enabled and intensity settings: its
 * creator copies the stored values in, and the setters forward to it only while it exists.
 */
package com.elvaren.android.filter.model;

import com.elvaren.android.engine.filter.FaceSlimFilter;
import com.elvaren.android.engine.filter.SkinSmoothHeightFilter;
import com.elvaren.android.engine.filter.SkinSmoothWidthFilter;
import com.elvaren.android.engine.filter.SkinToneFilter;

/**
 * Holds lazily created skin filters; the skin-enabled and intensity settings are stored so a filter
 * created later picks them up.
 */
public class FilterEngines
{
	private boolean skinEnabled;
	private float intensity;

	private SkinToneFilter pipelineFilter;
	private SkinSmoothWidthFilter softFilter;
	private SkinSmoothHeightFilter glowFilter;
	private FaceSlimFilter faceSlimFilter;

	/**
	 * Overwrites the field with a new instance on every call; getPipelineFilter calls it only
	 * while the field is null.
	 */
	public void createPipelineFilter()
	{
		pipelineFilter = new SkinToneFilter();
		pipelineFilter.setSkinEnabled(skinEnabled);
		pipelineFilter.setIntensity(intensity);
		pipelineFilter.setRetained(true);
	}

	public void createSoftFilter()
	{
		// Fixed arguments: the width filter gets a nonzero first value and the height filter below
		// gets a nonzero second value, both with the same third.
		softFilter = new SkinSmoothWidthFilter(0.003f, 0f, 2.135f);
		softFilter.setRetained(true);
	}

	public void createGlowFilter()
	{
		glowFilter = new SkinSmoothHeightFilter(0f, 0.004f, 2.135f);
		glowFilter.setRetained(true);
	}

	public void releaseAll()
	{
		if (pipelineFilter != null)
		{
			pipelineFilter.release();
			pipelineFilter = null;
		}

		if (softFilter != null)
		{
			softFilter.release();
			softFilter = null;
		}

		if (glowFilter != null)
		{
			glowFilter.release();
			glowFilter = null;
		}

		if (faceSlimFilter != null)
		{
			faceSlimFilter.release();
			faceSlimFilter = null;
		}
	}

	public void setSkinEnabled(boolean skinEnabled)
	{
		this.skinEnabled = skinEnabled;
		if (pipelineFilter != null)
		{
			pipelineFilter.setSkinEnabled(skinEnabled);
		}
	}

	public void setIntensity(float intensity)
	{
		this.intensity = intensity;
		if (pipelineFilter != null)
		{
			pipelineFilter.setIntensity(intensity);
		}
	}

	public SkinToneFilter getPipelineFilter() {
		if (pipelineFilter == null) {
			createPipelineFilter();
		}

		return pipelineFilter;
	}

	public SkinSmoothWidthFilter getSoftFilter() {
		if (softFilter == null) {
			createSoftFilter();
		}

		return softFilter;
	}

	public SkinSmoothHeightFilter getGlowFilter() {
		if (glowFilter == null) {
			createGlowFilter();
		}

		return glowFilter;
	}
}
