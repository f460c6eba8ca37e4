/*
 * Binds a mixed list of group headers and application rows to row views. getView picks a row kind
 * from each item's type, and the two private builders get the matching layout through
 * prepareViewAndHolder before writing into the inherited mViewHolder. getItemViewType and
 * getViewTypeCount report two kinds, so any recycled view passed back already has the layout being
 * asked for.
 */
package com.norteza.Widgets;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norteza.util.FontUtils;
import com.norteza.virtualscreen.R;

public class ApplicationsListAdapter extends PTTBaseAdapter<ApplicationsVisualItem, ApplicationsViewHolder>
{
	/**
	 * Kept so fonts can be applied to newly inflated rows.
	 */
	private Activity	mContext	= null;
	
	public ApplicationsListAdapter(ApplicationsListAdapterData aData, Activity aCurrentActivity)
	{
		super(aData, aCurrentActivity);

		mContext = aCurrentActivity;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ApplicationsVisualItem visualitem = getItem(position);
		
		// The type is 0 for groups and 1 for applications, and getType returns only these two
		// values, so no default branch is reached.
		switch (visualitem.getType())
		{
			case ApplicationsVisualItem.GROUP_TYPE:
				convertView = getGroupView(convertView, visualitem);
				break;
			case ApplicationsVisualItem.APPLICATION_TYPE:
				convertView = getApplicationsView(convertView, visualitem);
				break;
		}
		return convertView;
	}
	
	@Override
	public ApplicationsViewHolder createViewHolder(View view)
	{
		ApplicationsViewHolder viewHolder = new ApplicationsViewHolder();
		
		// Both parts of the holder are filled for either layout; an id absent from the inflated
		// layout leaves that field null, and each row kind reads only its own part.
		viewHolder.application.name = (TextView) view.findViewById(R.id.window_name);
		viewHolder.application.icon = (ImageView)view.findViewById(R.id.window_icon);
		viewHolder.group.text = (TextView)view.findViewById(R.id.group_name);
		
	    return viewHolder;
	}
	
	@Override
	protected View prepareViewAndHolder(View convertView, int inflateViewResId)
	{
		View ret = null;
		
		// Fonts are set only on freshly inflated rows; a recycled row still has the font it was
		// given when it was inflated.
		if (convertView == null)
		{
			ret = super.prepareViewAndHolder(convertView, inflateViewResId);
			
			if (inflateViewResId == R.layout.list_item_windows)
			{
				FontUtils.setRobotoCondensedFont(mContext, ret);
			}
			else if (inflateViewResId == R.layout.list_item_windows_group)
			{
				FontUtils.setRobotoBoldCondensedFont(mContext, ret);
			}
			else
			{
				throw new IllegalArgumentException("unknown R id " + inflateViewResId);
			}
		}
		else
		{
			ret = super.prepareViewAndHolder(convertView, inflateViewResId);
		}
		
		return ret;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		ApplicationsVisualItem item = getItem(position);
		
		// A position with no item falls back to the group type, so the result stays within the
		// 0..1 range that getViewTypeCount allows.
		return (item != null) ? item.getType() : ApplicationsVisualItem.GROUP_TYPE;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}
	
	//////////////////////////////////////////////////////////////////
	// Private functions.
	//////////////////////////////////////////////////////////////////
	private View getApplicationsView(View convertView, ApplicationsVisualItem visualitem)
	{
		// mViewHolder is read only after this call has prepared the row, so this order must be
		// kept.
		convertView = prepareViewAndHolder(convertView, R.layout.list_item_windows);
		
		mViewHolder.application.icon.setImageBitmap(visualitem.getIcon());
		mViewHolder.application.name.setText(visualitem.getName());

		return convertView;
	}
	
	private View getGroupView(View convertView, ApplicationsVisualItem visualitem)
	{
		convertView = prepareViewAndHolder(convertView, R.layout.list_item_windows_group);
		
		mViewHolder.group.text.setText(visualitem.getName());
		
		return convertView;
	}
}
