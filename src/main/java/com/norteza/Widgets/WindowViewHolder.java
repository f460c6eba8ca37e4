/*
 * Caches a window row's icon and name views for reuse.
 */
package com.norteza.Widgets;

import android.widget.ImageView;
import android.widget.TextView;

public class WindowViewHolder
{
	ImageView	icon;
	TextView	name;
}
