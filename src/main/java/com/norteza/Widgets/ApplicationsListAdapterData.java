/*
 * Holds application items in insertion order, since no comparator is passed.
 */
package com.norteza.Widgets;

public class ApplicationsListAdapterData extends PTTBaseAdapterData<ApplicationsVisualItem>
{
	public ApplicationsListAdapterData()
	{
		super(null);
	}
}
