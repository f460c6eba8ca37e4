/*
 * Lets the user enter a name, IPv4 address and port for a server and pick Windows or Mac as its
 * type, then saves it in ManuallyAddedServersStorage and starts a connection. Input filters reject
 * keystrokes that would make the address or port malformed while typing. On the button press,
 * validate() checks the whole fields, and a name-uniqueness check follows before saving. When the
 * intent carries a server name under SERVER_ITEM_KEY, the stored entry with that name is edited
 * instead of a new one being added. The chosen type lives in a static flag, so it carries over to
 * the next time the screen opens.
 */
package com.norteza.VirtualScreenDisplay;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.norteza.util.FontUtils;
import com.norteza.util.ManuallyAddedServer;
import com.norteza.util.ManuallyAddedServersStorage;
import com.norteza.util.ServerItem;
import com.norteza.util.Utils;
import com.norteza.virtualscreen.R;

import org.apache.commons.lang.StringUtils;

public class AddServerActivity extends AppCompatActivity {
	/**
	 * Intent extra key whose value is the name of the stored server to edit; its presence switches
	 * the screen into edit mode.
	 */
	public static final String SERVER_ITEM_KEY = "manually_added_server";

	private boolean mEditmode;
	/**
	 * Name the server had before editing; it lets the entry keep its own name and tells editServer
	 * which entry to replace.
	 */
	private String oldServername;

	/**
	 * Static, so it outlives the activity and the last chosen type is applied again on the next
	 * creation.
	 */
	private static boolean winServerActive = true;

	private ImageButton winServer;
	private ImageButton macServer;
	private View winHelp;
	private View macHelp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.add_server_title);

		setContentView(R.layout.add_server_screen);

		winServer = (ImageButton) findViewById(R.id.windows_server);
		macServer = (ImageButton) findViewById(R.id.mac_server);

		winHelp = findViewById(R.id.windows_enter_manually_hint);
		macHelp = findViewById(R.id.mac_enter_manually_hint);

		winServer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the type that is already active does nothing; only a change calls the
				// switch method.
				if (!winServerActive) {
					switchToWin();
				}
			}
		});

		macServer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (winServerActive) {
					switchToMac();
				}
			}
		});

		if (winServerActive) {
			switchToWin();
		} else {
			switchToMac();
		}

		final EditText ipEditText = (EditText) findViewById(R.id.ipEditText);
		InputFilter[] filters = new InputFilter[1];
		// Builds the text that would result from putting source between dstart and dend of dest,
		// then returns "" to reject the edit or null to accept it unchanged; only insertions (end
		// > start) are checked, so deletions always pass.
		filters[0] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				if (end > start) {
					String destTxt = dest.toString();
					String resultingTxt = destTxt.substring(0, dstart)
							+ source.subSequence(start, end)
							+ destTxt.substring(dend);
					// Allows up to four dot-separated groups of one to three digits, with later
					// groups optional, so partial input like "192.168." passes while typing but
					// "1..2" does not.
					if (!resultingTxt
							.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
						return "";
					} else {
						// split drops trailing empty strings, so "10." gives just ["10"]; typing 6
						// after "25" gives "256", which fails the 255 limit and is rejected.
						String[] splits = resultingTxt.split("\\.");
						for (int i = 0; i < splits.length; i++) {
							if (Integer.valueOf(splits[i]) > 255) {
								return "";
							}
						}
					}
				}
				return null;
			}

		};
		ipEditText.setFilters(filters);

		final EditText portEditText = (EditText) findViewById(R.id.portEditText);
		filters = new InputFilter[1];
		filters[0] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				if (end > start) {
					String destTxt = dest.toString();
					String resultingTxt = destTxt.substring(0, dstart)
							+ source.subSequence(start, end)
							+ destTxt.substring(dend);
					// Accepts one to five digits with a value of at most 65535; e.g. "6553" plus
					// "6" gives "65536" and is rejected. Zero passes here but validate() rejects
					// ports below 1.
					if (!resultingTxt.matches("^\\d{1,5}?")) {
						return "";
					} else if (Integer.valueOf(resultingTxt) > 65535) {
						return "";
					}
				}
				return null;
			}
		};
		portEditText.setFilters(filters);

		Button btn = (Button) findViewById(R.id.add_and_connect);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is read or saved unless every field passes, and validate() has already
				// marked the failing ones.
				if (validate()) {
					final EditText nameEditText = (EditText) findViewById(R.id.nameEditText);
					final EditText ipEditText = (EditText) findViewById(R.id.ipEditText);
					final EditText portEditText = (EditText) findViewById(R.id.portEditText);

					String name = nameEditText.getText().toString().trim();
					String ip = ipEditText.getText().toString().trim();
					int port = Integer.parseInt(portEditText.getText()
							.toString().trim());

					// Rejected when the name is taken and the user is either adding, or editing
					// under a new name; e.g. saving "Office" unchanged skips the check, while
					// renaming it to an existing "Home" shows the warning.
					if (!(((mEditmode) && (!oldServername.equals(name)) && (!ManuallyAddedServersStorage
							.checkUnique(name))) || ((!mEditmode) && (!ManuallyAddedServersStorage
							.checkUnique(name))))) {
						findViewById(R.id.unique_warning).setVisibility(View.GONE);
					} else {
						findViewById(R.id.unique_warning).setVisibility(View.VISIBLE);

						return;
					}

					// The last argument is true exactly when the Windows hint is visible, which
					// switchToWin and switchToMac keep in step with the selected type button.
					ManuallyAddedServer server = new ManuallyAddedServer(name,
							ip, port, findViewById(R.id.windows_enter_manually_hint)
									.getVisibility() == View.VISIBLE);

					if (!mEditmode) {
						ManuallyAddedServersStorage.addServer(server);
					} else {
						ManuallyAddedServersStorage.editServer(server,
								oldServername);
					}

					// The screen closes first, then ConnectionActivity's search-on-start flag is
					// cleared before the connection to the saved server is started.
					finish();

					ConnectionActivity.setSearchOnStart(false);

					ConnectionActivity.connectToServer(server);
				}
			}
		});

		Bundle passedInfoBundle = getIntent().getExtras();
		// Edit mode comes from the intent on every creation. Fields are filled only on first
		// creation, so a recreated activity does not overwrite the user's edits with the stored
		// values.
		if ((passedInfoBundle != null)
				&& (passedInfoBundle.containsKey(SERVER_ITEM_KEY))) {
			String editingServerName = passedInfoBundle.getString(SERVER_ITEM_KEY);

			mEditmode = true;
			oldServername = editingServerName;
			btn.setText(R.string.save_and_connect_button);

			if (savedInstanceState == null) {
				fillFields(editingServerName);
			}
		}

		FontUtils.setRobotoCondensedFont(this);
	}

	private void switchToWin() {
		// Views change only when the Windows hint is hidden, so repeated calls leave them as they
		// are, but the choice is always recorded in the static flag.
		if (winHelp.getVisibility() == View.GONE) {
			winServer.setImageResource(R.drawable.btn_win_enabled);
			macServer.setImageResource(R.drawable.btn_mac_disabled);
			macHelp.setVisibility(View.GONE);
			winHelp.setVisibility(View.VISIBLE);
		}
		winServerActive = true;
	}

	private void switchToMac() {
		if (macHelp.getVisibility() == View.GONE) {
			winServer.setImageResource(R.drawable.btn_win_disabled);
			macServer.setImageResource(R.drawable.btn_mac_enabled);
			macHelp.setVisibility(View.VISIBLE);
			winHelp.setVisibility(View.GONE);
		}
		winServerActive = false;
	}

	/**
	 * All three fields are checked without stopping at the first failure, so every bad field gets
	 * the warning border at once and a good one gets its normal border back.
	 */
	private boolean validate() {
		boolean ret = true;

		EditText nameEditText = (EditText) findViewById(R.id.nameEditText);
		if (StringUtils.isEmpty(nameEditText.getText().toString().trim())) {
			nameEditText.setBackgroundResource(R.drawable.border_ui_warning);
			ret = false;
		} else {
			nameEditText.setBackgroundResource(R.drawable.border_ui);
		}

		EditText ipEditText = (EditText) findViewById(R.id.ipEditText);
		if (!Utils.validateIpV4(ipEditText.getText().toString().trim())) {
			ipEditText.setBackgroundResource(R.drawable.border_ui_warning);
			ret = false;
		} else {
			ipEditText.setBackgroundResource(R.drawable.border_ui);
		}

		EditText portEditText = (EditText) findViewById(R.id.portEditText);
		boolean validPort = false;
		try {
			// Blank or non-numeric text throws NumberFormatException and counts as invalid, and
			// zero or a negative value fails the check below.
			int p = Integer.parseInt(portEditText.getText().toString().trim());
			if (p > 0) {
				validPort = true;
			} else {
				validPort = false;
			}
		} catch (NumberFormatException ex) {
			validPort = false;
		}
		if (!validPort) {
			portEditText.setBackgroundResource(R.drawable.border_ui_warning);
			ret = false;
		} else {
			portEditText.setBackgroundResource(R.drawable.border_ui);
		}

		return ret;
	}

	private void fillFields(String serverName) {
		// Copies the stored entry's name, host and port into the fields, then selects the type
		// button that matches its stored type.
		ManuallyAddedServer server = ManuallyAddedServersStorage
				.findByName(serverName);

		EditText nameEditText = (EditText) findViewById(R.id.nameEditText);
		EditText ipEditText = (EditText) findViewById(R.id.ipEditText);
		EditText portEditText = (EditText) findViewById(R.id.portEditText);

		nameEditText.setText(server.getServerName());
		ipEditText.setText(server.getHost());
		portEditText.setText(String.valueOf(server.getPort()));

		if (server.getServerType() == ServerItem.ServerType.WINDOWS) {
			switchToWin();
		} else {
			switchToMac();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		// The Up arrow closes the screen without saving anything typed.
		case android.R.id.home:
			res = true;
			finish();
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}
}
