/*
 * Runs the remote session screen: ScreenView draws the picture that DataChannelManager holds and
 * turns touches into touch events, while typed keys become keyboard events, both sent through
 * ConnectionActivity.ccMngr. Other threads reach the live activity through the static instance
 * field, which is set in onCreate once the views exist and cleared in onDestroy; onCursorImgChange
 * and updateApplications use it and tolerate its absence. EventBus events arriving on the main
 * thread update the fps and speed line or end the session. Ending goes through disconnect, which
 * the disconnected flag makes run once, whether it starts from the menu, a lost connection or a
 * finishing onDestroy.
 */
package com.norteza.VirtualScreenDisplay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norteza.Audio.AudioChannel;
import com.norteza.CoreFoundation.CNSSet;
import com.norteza.CoreFoundation.MSMTouchObject;
import com.norteza.DataChannelManager.DataChannelManager;
import com.norteza.GlobalCommunicationStructures.KeyboardEventStructure;
import com.norteza.GlobalCommunicationStructures.MSMTouchEvent;
import com.norteza.ServerInteractionManager.ConnectionSpeedEvent;
import com.norteza.ServerInteractionManager.FpsEvent;
import com.norteza.ServerInteractionManager.WindowsManager;
import com.norteza.events.MessageEvent;
import com.norteza.util.ImageContainer;
import com.norteza.util.Logger;
import com.norteza.util.SettingsManager;
import com.norteza.virtualscreen.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the desktop's picture, sends touches and typed keys to it, plays its sound, and offers
 * disconnect, keyboard, move windows and start application in its menu.
 */
public class VirtualScreenActivity extends AppCompatActivity implements ScreenConstants {

	/**
	 * 5 * 60 * 1000 = 300000 ms, the delay after onCreate before the session counts as successful.
	 */
	private static final long SUCCESSFUL_SESSION_MS = 5 * 60 * 1000;
	/**
	 * Cleared in onDestroy only while it still points to that activity, so a newer screen created
	 * before the old one is destroyed keeps its reference.
	 */
	private static VirtualScreenActivity instance;
	/**
	 * Volatile because onCursorImgChange may write it on a connection thread while onDraw reads it
	 * on the main thread.
	 */
	private static volatile Bitmap cursorImage;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private ScreenView screenView;
	private TextView infoText;
	private LinearLayout applicationsPanel;
	private DataChannelManager dataChannelManager;
	private String fpsText = "";
	private String speedText = "";
	/**
	 * Set by the first disconnect call; backToConnectionScreen calls finish, and the later
	 * finishing onDestroy then returns early instead of disconnecting a second time.
	 */
	private boolean disconnected = false;

	/**
	 * Posted once in onCreate and removed in onDestroy, so the counter grows by one only when the
	 * screen stays alive for the whole five minutes.
	 */
	private final Runnable successfulSession = new Runnable() {
		@Override
		public void run() {
			SettingsManager.setSuccessful5MinutesSettions(SettingsManager.getSuccessful5MinutesSettions() + 1);
		}
	};

	/**
	 * The server's cursor picture (CursorUtils), kept for the screen (it may come before the
	 * screen shows); drawn where the last touch was.
	 */
	public static void onCursorImgChange(final ImageContainer cursor) {
		// Stored even with no activity, so a screen created later draws it on its first onDraw.
		cursorImage = cursor.getBitmap();
		// Read into a local once so the null check and the use see the same object even if
		// onDestroy clears the field meanwhile.
		final VirtualScreenActivity activity = instance;
		if (activity != null)
			activity.screenView.postInvalidate();
	}

	/** The server's application list: builds the start-application panel. */
	public static void updateApplications(final WindowsManager.IGroupContainer[] groups) {
		final VirtualScreenActivity activity = instance;
		if (activity != null) {
			// Views may only be changed on the main thread, so the rebuild is posted to the main
			// looper.
			activity.handler.post(new Runnable() {
				@Override
				public void run() {
					// Clearing first makes each received list replace the panel's contents instead
					// of appending to them.
					activity.applicationsPanel.removeAllViews();
					for (WindowsManager.IGroupContainer group : groups) {
						activity.applicationsPanel.addView(new FavoritesItemView(activity.applicationsPanel, activity, group));
					}
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("VirtualScreenActivity onCreate");
		setContentView(R.layout.virtual_screen);
		screenView = (ScreenView) findViewById(R.id.virtual_screen_view);
		infoText = (TextView) findViewById(R.id.virtual_screen_info);
		applicationsPanel = (LinearLayout) findViewById(R.id.virtual_screen_applications);
		// set once the views exist: the connection's threads reach them through it
		instance = this;

		// ccMngr must already hold a connection; the view draws from the manager, and the manager
		// gets the view so it can call renderDataUpdated on new frames.
		dataChannelManager = ConnectionActivity.ccMngr.getDataChannelManager();
		screenView.dataChannelManager = dataChannelManager;
		dataChannelManager.setRendererContainer(screenView);
		// Registered after the views are found, because the subscriber methods write to infoText.
		EventBus.getDefault().register(this);

		final int audioPort = ConnectionActivity.ccMngr.getAudioPort();
		// Only a positive port starts audio; connecting runs on its own thread so onCreate does
		// not wait on the network.
		if (audioPort > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					AudioChannel.getInstance().connectToPort(audioPort);
				}
			}, "Audio channel").start();
		}
		handler.postDelayed(successfulSession, SUCCESSFUL_SESSION_MS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ConnectionActivity.setVirtualScreenShown(true);
		// Runs on every resume, so the channel is told each time the screen comes back into view.
		ConnectionActivity.ccMngr.getChannel().signalVirtualScreenShown();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the delayed counter increment could still run after the screen is gone.
		handler.removeCallbacks(successfulSession);
		EventBus.getDefault().unregister(this);
		ConnectionActivity.setVirtualScreenShown(false);
		// isFinishing is false when the system destroys the activity only to recreate it, so the
		// connection is kept in that case.
		if (isFinishing())
			disconnect();
		if (instance == this)
			instance = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, DISCONNECT_MENU_ID, 1, R.string.virtual_screen_disconnect);
		menu.add(0, KBD_SHOW_MENU_ID, 2, R.string.virtual_screen_keyboard);
		menu.add(0, MOVE_WINDOWS_MENU_ID, 3, R.string.menu_move_windows);
		menu.add(0, START_APPLICATION_MENU_ID, 4, R.string.menu_start_application);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case DISCONNECT_MENU_ID:
			backToConnectionScreen();
			return true;
		case KBD_SHOW_MENU_ID:
			// The soft keyboard attaches to the focused view; ScreenView reports itself as a text
			// editor for this.
			screenView.requestFocus();
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(screenView, InputMethodManager.SHOW_FORCED);
			return true;
		case MOVE_WINDOWS_MENU_ID:
			startActivity(new Intent(this, WindowsManagementActivity.class));
			return true;
		case START_APPLICATION_MENU_ID:
			// the panel hides again on a second pick, or when an application is picked
			if (applicationsPanel.getVisibility() == View.VISIBLE) {
				applicationsPanel.setVisibility(View.GONE);
			} else {
				applicationsPanel.setVisibility(View.VISIBLE);
				// The list is requested only when the panel opens; updateApplications fills it
				// when the reply comes.
				ConnectionActivity.ccMngr.sendRequestApplicationsList();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// Typed keys: Backspace, Return and characters go to the desktop.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		KeyboardEventStructure key = null;
		// Delete and Enter map to special values; any other key sends its Unicode character, e.g.
		// the A key gives 97, and keys with none, such as Back, fall through to super.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			key = new KeyboardEventStructure(0, KeyboardEventStructure.MSMKeyboardEventSpecialValue.Backspace);
		} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
			key = new KeyboardEventStructure(0, KeyboardEventStructure.MSMKeyboardEventSpecialValue.Return);
		} else if (event.getUnicodeChar() != 0) {
			key = new KeyboardEventStructure(event.getUnicodeChar(), KeyboardEventStructure.MSMKeyboardEventSpecialValue.not_a_special_key);
		}
		if (key == null)
			return super.onKeyDown(keyCode, event);
		ConnectionActivity.ccMngr.sendKeyEventListener(key);
		return true;
	}

	// Connection lost (6) or the server sent zero bytes (18): the session ends.
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {
		if (event.getMessageCode() == HANDLE_ERROR_ON_MAIN_SCR || event.getMessageCode() == SERVER_SEND_ZERO_BYTE) {
			Logger.e("VirtualScreenActivity: connection ended, code " + event.getMessageCode());
			backToConnectionScreen();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFpsEvent(FpsEvent event) {
		fpsText = event.getFps();
		// The line keeps the last value of each, so an fps update does not erase the speed.
		infoText.setText(fpsText + "  " + speedText);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onConnectionSpeedEvent(ConnectionSpeedEvent event) {
		// With a network speed of 12.3456 this gives "12.35 Mbit/s"; String.format uses the
		// default locale, so the decimal mark may be a comma.
		speedText = String.format("%.2f Mbit/s", event.getNetworkSpeed());
		infoText.setText(fpsText + "  " + speedText);
	}

	private void backToConnectionScreen() {
		disconnect();
		Intent intent = new Intent(this, ConnectionActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing ConnectionActivity to the front and removes
		// the activities above it instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	private void disconnect() {
		if (disconnected)
			return;
		disconnected = true;
		// Audio is stopped on its own thread, while ccMngr.disconnect runs on the calling thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AudioChannel.getInstance().stopProcesses();
			}
		}, "Audio stop").start();
		ConnectionActivity.ccMngr.disconnect();
	}

	/**
	 * Draws the current picture of the data channel scaled to the view; touches on it go to the
	 * desktop in the picture's coordinates.
	 */
	public static class ScreenView extends View implements IIdisplayViewRendererContainer {
		/**
		 * Volatile because the data channel's thread sets them while onTouchEvent reads them on
		 * the main thread.
		 */
		private volatile int dataWidth, dataHeight, dataStrideX, dataStrideY;
		/**
		 * Counts picture updates posted since the last draw that showed one; renderDataUpdated
		 * passes the new count to FPSCounter.
		 */
		private volatile int framesToDraw = 0;
		private DataChannelManager dataChannelManager;
		private float cursorX, cursorY;
		private final Rect dst = new Rect();

		public ScreenView(Context context, AttributeSet attrs) {
			super(context, attrs);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		public void setDataHeight(int dataHeight) { this.dataHeight = dataHeight; }
		public void setDataStrideX(int dataStrideX) { this.dataStrideX = dataStrideX; }
		public void setDataStrideY(int dataStrideY) { this.dataStrideY = dataStrideY; }
		public void setDataWidth(int dataWidth) { this.dataWidth = dataWidth; }
		public int getDataWidth() { return dataWidth; }
		public int getDataHeight() { return dataHeight; }
		public int getDataStrideX() { return dataStrideX; }
		public int getDataStrideY() { return dataStrideY; }

		// called by the data channel's thread after the picture changed
		public void renderDataUpdated(boolean firstTime) {
			FPSCounter.frameAdded(++framesToDraw);
			postInvalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.BLACK);
			dst.set(0, 0, getWidth(), getHeight());
			// The counter resets and completion is reported only when drawImage returns true with
			// updates pending, so redraws caused by touches or the cursor are not counted as
			// frames.
			if (dataChannelManager != null && dataChannelManager.drawImage(canvas, dst) && framesToDraw > 0) {
				framesToDraw = 0;
				FPSCounter.imageRenderComplete();
			}
			// The cursor's top-left corner goes at the last touch point in view coordinates.
			Bitmap cursor = cursorImage;
			if (cursor != null)
				canvas.drawBitmap(cursor, cursorX, cursorY, null);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			MSMTouchObject.MSMTouchesPhase phase;
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				phase = MSMTouchObject.MSMTouchesPhase.MSMTouchPhaseBegan;
				break;
			case MotionEvent.ACTION_MOVE:
				phase = MSMTouchObject.MSMTouchesPhase.MSMTouchPhaseMoved;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				phase = MSMTouchObject.MSMTouchesPhase.MSMTouchPhaseEnded;
				break;
			case MotionEvent.ACTION_CANCEL:
				phase = MSMTouchObject.MSMTouchesPhase.MSMTouchPhaseCancelled;
				break;
			default:
				return true;
			}
			// The cursor follows the finger before the size check, so it moves even before the
			// first picture arrives.
			cursorX = event.getX();
			cursorY = event.getY();
			invalidate();
			// A zero data width means no picture size is known yet, and a zero view width means no
			// layout yet; both would make the scaling below divide by zero.
			if (dataWidth == 0 || getWidth() == 0)
				return true;

			// allTouches gets every pointer, touches only the pointers this event changed.
			CNSSet allTouches = new CNSSet();
			CNSSet touches = new CNSSet();
			for (int i = 0; i < event.getPointerCount(); i++) {
				// a move moves every pointer; other actions change only the action's pointer
				boolean changed = i == event.getActionIndex() || phase == MSMTouchObject.MSMTouchesPhase.MSMTouchPhaseMoved;
				// Scales view coordinates to picture coordinates: with a view width of 1080 and
				// dataWidth 1920, a touch at x = 540 becomes 540 * 1920 / 1080 = 960.
				MSMTouchObject touch = new MSMTouchObject(
						event.getX(i) * dataWidth / getWidth(),
						event.getY(i) * dataHeight / getHeight(),
						changed ? phase : MSMTouchObject.MSMTouchesPhase.MSMTouchPhaseStationary);
				allTouches.getSet().add(touch);
				if (changed)
					touches.getSet().add(touch);
			}
			ConnectionActivity.ccMngr.sendTouchEventTaskListener(new MSMTouchEvent(MSMTouchEvent.MSMEventType.touch,
					MSMTouchEvent.MSMEventSubtype.none, phase, allTouches, touches));
			return true;
		}

		@Override
		public boolean onCheckIsTextEditor() {
			// Returning true lets the input method manager show the soft keyboard for this view.
			return true;
		}

		// the soft keyboard's text arrives as key events (onKeyDown)
		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
			outAttrs.inputType = InputType.TYPE_NULL;
			// fullEditor is false, so the connection keeps no editable text of its own.
			return new BaseInputConnection(this, false);
		}
	}
}
