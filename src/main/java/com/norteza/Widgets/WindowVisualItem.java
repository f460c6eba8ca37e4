/*
 * Holds one window row's data. An icon and a non-empty name are required, and the child flag
 * controls indentation in WindowsListAdapter.
 */
package com.norteza.Widgets;

import android.graphics.Bitmap;

import org.apache.commons.lang.StringUtils;

public class WindowVisualItem
{
	private Bitmap	mIcon	= null;
	private String	mName	= null;
	private boolean	mChild	= false;
	private Object	mTag	= null;
	
	public WindowVisualItem(Bitmap icon, String name, boolean child, Object tag)
	{
		if (icon == null)
		{
			throw new IllegalArgumentException("icon");
		}
		
		// StringUtils.isEmpty rejects both a null name and a zero-length name.
		if (StringUtils.isEmpty(name))
		{
			throw new IllegalArgumentException("name");
		}
		
		mIcon = icon;
		mName = name;
		mChild = child;
		mTag = tag;
	}
	
	public Bitmap getIcon()
	{
		return mIcon;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public boolean isChild()
	{
		return mChild;
	}
	
	public Object getTag()
	{
		return mTag;
	}
}
