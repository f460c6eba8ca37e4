/*
 * Lists the server's applications under their group headers and starts the one the user taps.
 * onCreate shows a progress dialog, publishes the static instance, attaches the adapter and asks
 * ConnectionActivity.ccMngr for the list. The reply arrives through updateApplications, which
 * flattens the groups into rows and posts them to screenHandler. That handler swaps in the rows on
 * the thread that ran onCreate and dismisses the dialog. A menu entry switches to
 * WindowsManagementActivity.
 */
package com.norteza.VirtualScreenDisplay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norteza.ServerInteractionManager.WindowsManager;
import com.norteza.Widgets.ApplicationsListAdapter;
import com.norteza.Widgets.ApplicationsListAdapterData;
import com.norteza.Widgets.ApplicationsVisualItem;
import com.norteza.util.Logger;
import com.norteza.util.SafeProgressDialog;
import com.norteza.virtualscreen.R;

import java.util.LinkedList;
import java.util.List;

public class ApplicationsManagementActivity extends AppCompatActivity {

	/**
	 * Used only by the item click listener to start the chosen application.
	 */
	private WindowsManager windowsManager;

    /**
     * Shared by the adapter and screenHandler; its items change only inside handleMessage, after
     * which the adapter is notified.
     */
    private ApplicationsListAdapterData applicationsListAdapterData = new ApplicationsListAdapterData();
    private ApplicationsListAdapter mAdapter = new ApplicationsListAdapter(applicationsListAdapterData, this);
    /**
     * Created by showProcessingDialog in onCreate and dismissed when the first list reply is
     * handled.
     */
    private SafeProgressDialog mProgressDialog;

    /**
     * Stays null until onCreate runs, so updateApplications must not be called before that.
     */
    Handler screenHandler = null;
    /**
     * This static reference is set in onCreate so that code outside the activity can deliver the
     * list through updateApplications. It points at the last created instance until that one is
     * destroyed.
     */
    private static ApplicationsManagementActivity instance = null;

    public static ApplicationsManagementActivity getInstance() {
        return instance;
    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d("ApplicationActivity onCreate");
		super.onCreate(savedInstanceState);

		// Shown before the request is sent, so the dialog is already up if a reply arrives
		// quickly.
		showProcessingDialog();

		windowsManager = new WindowsManager();
        instance = this;
		
		final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.title_start_application);
        setContentView(R.layout.applications_screen);

        final ListView listView = (ListView)findViewById(R.id.app_list);
        listView.setAdapter(mAdapter);

        // A Handler built with no arguments binds to the current thread's looper, so handleMessage
        // runs on the thread that ran onCreate whichever thread calls updateApplications.
        screenHandler = new Handler() {

            @Override
            public void handleMessage(final Message msg) {

                // Clearing before filling makes each reply replace the previous rows instead of
                // adding to them.
                applicationsListAdapterData.clearItems();
                applicationsListAdapterData.fillItems((List) msg.obj);

                mAdapter.notifyDataSetChanged();
                mProgressDialog.dismiss();
            }
		};

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView parent, final View v, final int position, final long id) {
                ApplicationsVisualItem item = applicationsListAdapterData.getItem(position);
                // Group header rows carry an IGroupContainer tag, so only application rows react
                // to a tap; taps on headers do nothing.
                if(item.getTag() instanceof WindowsManager.IAppContainer) {
                    WindowsManager.IAppContainer container = (WindowsManager.IAppContainer)item.getTag();

                    windowsManager.startApplication(container.getId(), container.getAppDir(), container.getCmdLine());
                    finish();
                }
            }
        });

		// Send request to the server to get application list
        Logger.d("ApplicationActivity sending request");
        // With no ccMngr no request goes out and the dialog stays until the user cancels it.
        if(ConnectionActivity.ccMngr != null) {
            ConnectionActivity.ccMngr.sendRequestApplicationsList();
        }
        Logger.d("ApplicationActivity end onCreate");
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Replies that come after this screen closed are not handed to it.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;

            case ScreenConstants.MOVE_WINDOWS_MENU_ID:
                Intent intent = new Intent();
                intent.setClass(this, WindowsManagementActivity.class);
                startActivity(intent);
                finish();
                break;

            default:
                result=super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Builds one flat list in which each group row is followed by its application rows; for
     * example, group A with apps a1 and a2 plus an empty group B gives [A, a1, a2, B]. An empty
     * array yields an empty list, which still clears the rows and dismisses the dialog.
     */
    public void updateApplications(final WindowsManager.IGroupContainer[] list) {
        Logger.d("ApplicationActivity update applications");

        final List<ApplicationsVisualItem> itemList = new LinkedList<>();
        for(final WindowsManager.IGroupContainer group : list) {
            // Add group item
            itemList.add(ApplicationsVisualItem.CreateGroupVisualItem(group.getName(), group));

            // Add group applications
            for(final WindowsManager.IAppContainer container : group.getApplications()) {
                itemList.add(ApplicationsVisualItem.CreateApplicationVisualItem(container.getIcon(), container.getName(), container));
            }
        }

        Message msg = new Message();
        msg.obj = itemList;
        screenHandler.sendMessage(msg);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Clearing first keeps repeated calls from adding the move-windows item more than once.
        menu.clear();
        MenuItem item=menu.add(0, ScreenConstants.MOVE_WINDOWS_MENU_ID, 1, R.string.menu_move_windows);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onPrepareOptionsMenu(menu);
    }

    private void showProcessingDialog() {
        mProgressDialog = new SafeProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getResources().getString(R.string.processing_text));
        // Cancelable so the user can leave the wait if no reply ever arrives.
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }
}
