/*
 * Holds window items in insertion order, since no comparator is passed.
 */
package com.norteza.Widgets;

public class WindowsListAdapterData extends PTTBaseAdapterData<WindowVisualItem>
{
	public WindowsListAdapterData()
	{
		super(null);
	}
}
