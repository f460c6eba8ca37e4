/*
 * Builds a vertical tree of rows for the favourites. The group constructor adds a name row and
 * nests one application view per application. The application constructor adds an icon-and-name
 * row that sends a start request, then one row per window that sends a move request for that
 * window's id. Both click actions send through ConnectionActivity.ccMngr and then hide the parent
 * layout passed in. Left margins indent each level.
 */
package com.norteza.VirtualScreenDisplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norteza.ServerInteractionManager.WindowsManager;

public class FavoritesItemView extends LinearLayout {
	
	/**
	 * A horizontal row that keeps a string id; window rows read it back in their click handler.
	 */
	private class VisualItem extends LinearLayout {
		private String id;
		public VisualItem(Context context, String id) {
			super(context);
			this.id = id;
		}
		
		public String getItemId(){
			return id;
		}
	}
	
	public FavoritesItemView(final LinearLayout parent, Context context, WindowsManager.IGroupContainer group) {
		super(context);
		this.setOrientation(VERTICAL);
				
		// The group header has no icon, an empty id and no click action.
		VisualItem view = constructItem(context, group.getName(), null, "");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);	
		lp.setMargins(25, 0, 0, 0);
		view.setLayoutParams(lp);	
		
		this.addView(view);
		
		// Add group applications
		for(int i = 0; i < group.getApplications().length; i++) {
			WindowsManager.IAppContainer appContainer = group.getApplications()[i];
			
			FavoritesItemView windowView = new FavoritesItemView(parent, context, appContainer);	
			lp = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);	
			lp.setMargins(10, 0, 0, 0);
			windowView.setLayoutParams(lp);	
			
			this.addView(windowView);
		}
	}
	
	public FavoritesItemView(final LinearLayout parent, Context context, final WindowsManager.IAppContainer appContainer) {
		super(context);
		this.setOrientation(VERTICAL);
		
		VisualItem view = constructItem(context, appContainer.getName(), appContainer.getIcon(), "");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);	
		lp.setMargins(25, 0, 0, 0);
		view.setLayoutParams(lp);	
		view.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Sends the start request with the application's id, directory and command line,
				// then hides the parent layout.
				ConnectionActivity.ccMngr.sendStartApplication(appContainer.getId(), appContainer.getAppDir(), appContainer.getCmdLine());
				parent.setVisibility(GONE);
			}			
		});
		
		this.addView(view);		
		
		WindowsManager.IWindowContainer[] windows = appContainer.getWindows();
		// Add application windows
		for(int i = 0; i < windows.length; i++) {
			final WindowsManager.IWindowContainer window = windows[i];
			
			final VisualItem windowView = constructItem(context, window.getName(), window.getIcon(), window.getId());	
			lp = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);	
			// Window rows sit deeper (45 left) and get 15 on the other sides, so they are spaced
			// apart from each other.
			lp.setMargins(45, 15, 15, 15);
			windowView.setLayoutParams(lp);
			windowView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Sends the id stored in the row, which came from window.getId().
					ConnectionActivity.ccMngr.sendMoveWindowWithId(windowView.getItemId());
					parent.setVisibility(GONE);
				}
			});
			
			this.addView(windowView);
		}
	}
	
	/**
	 * A null icon gives a text-only row. The two leading spaces keep the name apart from the icon.
	 */
	private VisualItem constructItem(Context context, String name, Bitmap icon, String id)
	{
		VisualItem linearLayout = new VisualItem(context, id);
		linearLayout.setOrientation(HORIZONTAL);
		
		final TextView textView = new TextView(context);
		textView.setText("  " + name);

		if(icon != null) {
			final ImageView imageView = new ImageView(context);
			imageView.setImageBitmap(icon);
			linearLayout.addView(imageView);
		}
		
		linearLayout.addView(textView);	
		
		return linearLayout;
	}
}
