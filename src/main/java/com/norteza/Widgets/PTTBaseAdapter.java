package com.norteza.Widgets;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * The list adapter behind both list screens: items come from a PTTBaseAdapterData, and each row
 * view carries its holder VH as its tag, so a recycled row reuses the holder made for it.
 */
public abstract class PTTBaseAdapter<T, VH> extends BaseAdapter
{
	private final PTTBaseAdapterData<T>	mData;
	private final Activity				mActivity;
	
	/** The holder of the view that prepareViewAndHolder returned last. */
	protected VH						mViewHolder;
	
	public PTTBaseAdapter(PTTBaseAdapterData<T> aData, Activity aCurrentActivity)
	{
		mData = aData;
		mActivity = aCurrentActivity;
	}
	
	/** Finds the row's views once, when the row is inflated. */
	public abstract VH createViewHolder(View view);
	
	@Override
	public int getCount()
	{
		return mData.getItemsCount();
	}
	
	@Override
	public T getItem(int position)
	{
		return mData.getItem(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	/**
	 * Inflates inflateViewResId and makes its holder when convertView is null, otherwise reuses
	 * convertView and the holder in its tag. Either way mViewHolder is the returned view's holder.
	 */
	@SuppressWarnings("unchecked")
	protected View prepareViewAndHolder(View convertView, int inflateViewResId)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mActivity).inflate(inflateViewResId, null);
			mViewHolder = createViewHolder(convertView);
			convertView.setTag(mViewHolder);
		}
		else
		{
			mViewHolder = (VH) convertView.getTag();
		}
		return convertView;
	}
}
