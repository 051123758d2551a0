/*
 * Keeps a group of TextFitViews at one shared text size. Each added view gets the current maximum
 * and a shared listener. Whenever any view fits below that maximum, the smaller size becomes every
 * view's maximum and text size: with a maximum of 50, a view that fits at 38 makes all views 38.
 */
package com.mobile.bizo.widget;

import com.mobile.bizo.widget.TextFitHelper2.TextFitView;

import java.util.HashSet;
import java.util.Set;

public class TextFitHelper
{
	public static final float DEFAULT_MAX_SIZE = 50f;
	private float maxSize;
	private Set<TextFitView> views = new HashSet<TextFitView>();
	private TextFitHelper2.OnTextSizeChangedListener sizeListener = new TextFitHelper2.OnTextSizeChangedListener() {

		@Override
		public void onTextSizeChanged(float textSize)
		{
			// Only shrinking is passed on, so the shared size never grows back.
			if(textSize < maxSize) {
			    setMaxSize(textSize);
			}
		}
	}; 

	public TextFitHelper()
	{
		this(DEFAULT_MAX_SIZE);
	}
	
	public TextFitHelper(float maxSize)
	{
		this.maxSize = maxSize;
	}

	public void add(TextFitView view)
	{
		views.add(view);
		view.setMaxSize(maxSize);
		view.setOnTextSizeChangedListener(sizeListener);
    }
	
	public void addAll(TextFitView... views)
	{
		for(TextFitView view : views) {
			add(view);
		}
    }

	public void setMaxSize(float maxSize)
	{
		this.maxSize = maxSize;
		for(TextFitView v : views) {
			v.setMaxSize(this.maxSize);
			v.setTextSize(this.maxSize);
		}
	}
}
