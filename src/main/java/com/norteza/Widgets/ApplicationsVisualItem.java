/*
 * Describes one entry of the applications list: a group header when it has no icon, and an
 * application row when it has one. The factories enforce this split, and the constructor rejects a
 * null or empty name for both kinds.
 */
package com.norteza.Widgets;

import android.graphics.Bitmap;

import org.apache.commons.lang.StringUtils;

public class ApplicationsVisualItem
{
	public static final int	GROUP_TYPE			= 0;
	public static final int	APPLICATION_TYPE	= 1;
	
	private Bitmap			mIcon				= null;
	private String			mName				= null;
	private Object			mTag				= null;
	
	public static ApplicationsVisualItem CreateApplicationVisualItem(Bitmap icon, String name, Object tag)
	{
		// An application item without an icon would read back as a group, so the icon is required
		// here.
		if (icon == null)
		{
			throw new IllegalArgumentException("icon");
		}
		
		return new ApplicationsVisualItem(icon, name, tag);
	}
	
	public static ApplicationsVisualItem CreateGroupVisualItem(String name, Object tag)
	{
		return new ApplicationsVisualItem(null, name, tag);
	}
	
	private ApplicationsVisualItem(Bitmap icon, String name, Object tag)
	{
		if (StringUtils.isEmpty(name))
		{
			throw new IllegalArgumentException("name");
		}
		
		mIcon = icon;
		mName = name;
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
	
	public Object getTag()
	{
		return mTag;
	}
	
	public int getType()
	{
		// Example: CreateGroupVisualItem("Tools", tag) stores a null icon, so this returns
		// GROUP_TYPE (0).
		return mIcon == null ? GROUP_TYPE : APPLICATION_TYPE;
	}
}
