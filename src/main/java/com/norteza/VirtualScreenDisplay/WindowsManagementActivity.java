/*
 * Lists the windows of running applications so the user can pick one to move. onCreate shows a
 * progress dialog, installs a handler, publishes itself through the static instance and then
 * requests the window list from the connection manager. The reply arrives through updateWindows,
 * which builds list rows and posts them to screenHandler, so the adapter and dialog are updated on
 * the thread that created the handler. Tapping a window row asks WindowsManager to move that
 * window and closes the screen; the menu switches to the applications screen instead.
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
import com.norteza.Widgets.WindowVisualItem;
import com.norteza.Widgets.WindowsListAdapter;
import com.norteza.Widgets.WindowsListAdapterData;
import com.norteza.util.Logger;
import com.norteza.util.SafeProgressDialog;
import com.norteza.virtualscreen.R;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class WindowsManagementActivity extends AppCompatActivity {
    private WindowsListAdapterData mWindowsAdapterData = new WindowsListAdapterData();
    /**
     * The adapter reads from mWindowsAdapterData, so any change to that data must be followed by
     * notifyDataSetChanged.
     */
    private WindowsListAdapter mAdapter = new WindowsListAdapter(mWindowsAdapterData, this);
    /**
     * Created in showProcessingDialog and dismissed by screenHandler once the list has been
     * filled.
     */
    private SafeProgressDialog mProgressDialog;
    Handler screenHandler;
    private WindowsManager windowsManager;
    /**
     * Set in onCreate and cleared in onDestroy, so the reply can find the screen that is currently
     * open.
     */
    private static WindowsManagementActivity instance;

    public static WindowsManagementActivity getInstance(){
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("WindowsManagementActivity onCreate");
        // The dialog is shown before the request is sent, so it is already up when the reply
        // dismisses it.
        showProcessingDialog();
        windowsManager = new WindowsManager();

        // getInstance returns the most recently created activity, until it is destroyed.
        instance = this;

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);


        ab.setTitle(R.string.title_move_windows);
        setContentView(R.layout.applications_screen);
        ListView listView = (ListView) findViewById(R.id.app_list);
        listView.setAdapter(mAdapter);
        // Created on the main thread in onCreate, so handleMessage runs there whatever thread
        // calls updateWindows; it must exist before the request below is sent, because
        // updateWindows posts to it.
        screenHandler =  new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Clearing before filling replaces the whole list instead of appending to it.
                mWindowsAdapterData.clearItems();
                mWindowsAdapterData.fillItems((List<WindowVisualItem>)msg.obj);
                mAdapter.notifyDataSetChanged();
                mProgressDialog.dismiss();
            }

        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                WindowVisualItem selectedWindow = mWindowsAdapterData.getItem(position);
                // Only window rows carry an IWindowContainer tag; application header rows carry an
                // IAppContainer, so tapping a header does nothing.
                if( selectedWindow.getTag() instanceof WindowsManager.IWindowContainer) {
                    windowsManager.moveWindow(((WindowsManager.IWindowContainer) selectedWindow.getTag()).getId());
                    finish();
                }
            }
        });
        Logger.d("WindowsManagementActivity sending request");
        // Sent last, after the handler and instance are ready to receive the reply.
        ConnectionActivity.ccMngr.sendRequestWindowsList();
        Logger.d("WindowsManagementActivity end onCreate");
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops the item from being added again each time the menu is prepared.
        menu.clear();
        MenuItem startApp = menu.add(0, ScreenConstants.START_APPLICATION_MENU_ID, 1, R.string.menu_start_application);
        startApp.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case ScreenConstants.START_APPLICATION_MENU_ID:
                Intent intent = new Intent();
                intent.setClass(this, ApplicationsManagementActivity.class);
                startActivity(intent);
                // This screen is closed so Back does not return to it from the applications
                // screen.
                finish();
                return true;
            case android.R.id.home:
                finish();
                // Falls through to the shared return true below.
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void updateWindows(WindowsManager.IAppContainer[] applications) {
        Logger.d("WindowsManagementActivity update window");
        LinkedList<WindowVisualItem> items = new LinkedList<WindowVisualItem>();

        for(WindowsManager.IAppContainer app : applications) {
            // An application gets its own header row only when it has more than one window; for
            // example, an application with three windows yields a header plus up to three window
            // rows flagged true, while one with a single window yields just that window row,
            // flagged false.
            boolean showApplication = app.getWindows().length > 1;
            Logger.e("zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz " + app.getName() + "    " + app.getCmdLine() + "     " + app.getId() + "    " + app.getAppDir() + "    " + app.getWindows().length);
            if (showApplication) {
                items.add(new WindowVisualItem(app.getIcon(), app.getName(), false, app));
            }
            for(WindowsManager.IWindowContainer win : app.getWindows()) {
                // Windows whose name is null or empty are skipped, yet a header is still added
                // when the application has more than one window.
                if (StringUtils.isNotEmpty(win.getName())) {
                    items.add(new WindowVisualItem(win.getIcon(), win.getName(), showApplication, win));
                }
            }
        }
        // The list travels as msg.obj and is cast back to a List in handleMessage.
        Message msg = new Message();
        msg.obj = items;
        screenHandler.sendMessage(msg);
    }

    private void showProcessingDialog() {
        mProgressDialog = new SafeProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getResources().getString(R.string.processing_text));
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }
}
