/*
 * Binds window items to rows of a single layout and indents child windows. Each row's icon and
 * name views are looked up once into a WindowViewHolder and read through the inherited mViewHolder
 * after prepareViewAndHolder.
 */
package com.norteza.Widgets;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norteza.virtualscreen.R;

public class WindowsListAdapter extends PTTBaseAdapter<WindowVisualItem, WindowViewHolder>
{
	
	public WindowsListAdapter(WindowsListAdapterData aData, Activity aCurrentActivity)
	{
		super(aData, aCurrentActivity);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		WindowVisualItem visualitem = getItem(position);
		// A position without an item returns the given view untouched.
		if (visualitem != null)
		{	
			convertView = prepareViewAndHolder(convertView, R.layout.list_item_windows);
			
			mViewHolder.icon.setImageBitmap(visualitem.getIcon());
			// Left padding is set in both branches because a recycled row may still carry the
			// 30-pixel indent from a child row.
			if (visualitem.isChild())
			{
				convertView.setPadding(30, convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());
			} 
			else
			{
			    convertView.setPadding(0, convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());
			}
			mViewHolder.name.setText(visualitem.getName());
		}
		
		return convertView;
	}
	
	@Override
	public WindowViewHolder createViewHolder(View view)
	{
		WindowViewHolder viewHolder = new WindowViewHolder();
		
		viewHolder.icon = (ImageView)view.findViewById(R.id.window_icon);
		viewHolder.name = (TextView)view.findViewById(R.id.window_name);		
		
	    return viewHolder;
	}
}
