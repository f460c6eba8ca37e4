package com.norteza.Widgets;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * One holder type serves both row layouts; only the part matching the inflated layout gets its
 * views set.
 */
public class ApplicationsViewHolder
{
	/**
	 * Class that represents the "Group" view part.
	 */
	public static class Group
	{
		TextView text;
	}
	
	/**
	 * Class that represents the "Application" (application) view part.
	 */
	public static class Application
	{
		ImageView icon;
		TextView name;
	}
	
	final Group			group		= new Group();
	final Application	application	= new Application();
}
