/*
 * Turns the decoded replies to the applications and windows requests into read-only containers:
 * groups holding applications, and applications holding windows. It then passes them to whichever
 * screens exist. Both replies are parsed by one helper that accepts a plain array or an archived
 * NSArray and keeps only the elements that decode as dictionaries, so anything else is skipped
 * without error. The instance methods send the start and move requests through the current
 * ConnectionActivity.ccMngr.
 */
package com.norteza.ServerInteractionManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norteza.CoreFoundation.CFBaseTypes;
import com.norteza.CoreFoundation.CFDictionary;
import com.norteza.CoreFoundation.CNSDictionary;
import com.norteza.CoreFoundation.NSArray;
import com.norteza.VirtualScreenDisplay.ApplicationsManagementActivity;
import com.norteza.VirtualScreenDisplay.ConnectionActivity;
import com.norteza.VirtualScreenDisplay.VirtualScreenActivity;
import com.norteza.VirtualScreenDisplay.WindowsManagementActivity;
import com.norteza.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's application groups, applications and windows, built from the received lists, and
 * the requests that start an application or move a window onto this display.
 */
public class WindowsManager {

	public interface IWindowContainer {
		String getId();
		String getName();
		Bitmap getIcon();
	}

	/** Not an IWindowContainer: the window list tells application rows from window rows by type. */
	public interface IAppContainer {
		String getId();
		String getName();
		Bitmap getIcon();
		String getAppDir();
		String getCmdLine();
		IWindowContainer[] getWindows();
	}

	public interface IGroupContainer {
		String getName();
		IAppContainer[] getApplications();
	}

	public void startApplication(String id, String appDir, String cmdLine) {
		ConnectionActivity.ccMngr.sendStartApplication(id, appDir, cmdLine);
	}

	public void moveWindow(String id) {
		ConnectionActivity.ccMngr.sendMoveWindowWithId(id);
	}

	/** Result of the applicationsList request: an array of groups. */
	public static void onApplicationsList(CFBaseTypes result) {
		// Each group dictionary supplies its name and an "applications" array, parsed the same way
		// as the windows list.
		List<CFDictionary> dicts = dictionaries(result);
		IGroupContainer[] groups = new IGroupContainer[dicts.size()];
		for (int i = 0; i < groups.length; i++) {
			CFDictionary dict = dicts.get(i);
			groups[i] = new GroupContainer(dict.getStringForKey("name"), applications(dict.getObjectForKey("applications")));
		}
		Logger.d("WindowsManager: received " + groups.length + " application groups");
		// The applications screen is updated only while it exists; VirtualScreenActivity always
		// receives the groups through its static method.
		if (ApplicationsManagementActivity.getInstance() != null) {
			ApplicationsManagementActivity.getInstance().updateApplications(groups);
		}
		VirtualScreenActivity.updateApplications(groups);
	}

	/** Result of the windowsList request: an array of applications with their windows. */
	public static void onWindowsList(CFBaseTypes result) {
		// A missing or unusable result gives an empty array, which is still passed on.
		IAppContainer[] apps = applications(result);
		Logger.d("WindowsManager: received " + apps.length + " applications with windows");
		if (WindowsManagementActivity.getInstance() != null) {
			WindowsManagementActivity.getInstance().updateWindows(apps);
		}
	}

	private static IAppContainer[] applications(CFBaseTypes list) {
		List<CFDictionary> dicts = dictionaries(list);
		IAppContainer[] apps = new IAppContainer[dicts.size()];
		for (int i = 0; i < apps.length; i++) {
			CFDictionary dict = dicts.get(i);
			// An application with no usable "windows" value gets an empty window array, never
			// null.
			List<CFDictionary> winDicts = dictionaries(dict.getObjectForKey("windows"));
			IWindowContainer[] windows = new IWindowContainer[winDicts.size()];
			for (int j = 0; j < windows.length; j++) {
				windows[j] = new WindowContainer(winDicts.get(j));
			}
			apps[i] = new AppContainer(dict, windows);
		}
		return apps;
	}

	/** The NSDictionaries of an archived NSArray (or a plain array); none for anything else. */
	private static List<CFDictionary> dictionaries(CFBaseTypes list) {
		List<CFDictionary> result = new ArrayList<CFDictionary>();
		ArrayList<CFBaseTypes> items = null;
		// Two shapes are accepted: a plist array, or an archived object that NSArray can
		// initialise from; any other value, or null, gives an empty list.
		if (list != null && list.getType() == CFBaseTypes.CFTypeID.kPlistArray) {
			items = list.CFarray().nativeArray();
		} else if (list != null && list.getType() == CFBaseTypes.CFTypeID.kClassType) {
			NSArray array = new NSArray();
			if (array.initWithCustomClass(list.customClass())) {
				items = array.nativeArray();
			}
		}
		if (items != null) {
			for (CFBaseTypes item : items) {
				CNSDictionary dict = new CNSDictionary();
				// An element is kept only if it is an archived object that CNSDictionary accepts,
				// and the source order is preserved.
				if (item.getType() == CFBaseTypes.CFTypeID.kClassType && dict.initWithCustomClass(item.customClass())) {
					result.add(dict.getDict());
				}
			}
		}
		return result;
	}

	private static Bitmap decodeIcon(CFDictionary dict) {
		CFBaseTypes icon = dict.getObjectForKey("icon");
		// No icon, or a value that is not raw data, gives a null icon.
		if (icon == null || icon.getType() != CFBaseTypes.CFTypeID.kPlistData) {
			return null;
		}
		byte[] png = icon.data().getBytes();
		// BitmapFactory returns null for bytes it cannot decode, so getIcon can be null in that
		// case too.
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	private static class Item {
		private final String id;
		private final String name;
		private final Bitmap icon;

		/**
		 * The fields are read once, and the icon is decoded here, so every row built costs one
		 * bitmap decode.
		 */
		Item(CFDictionary dict) {
			id = dict.getStringForKey("id");
			name = dict.getStringForKey("name");
			icon = decodeIcon(dict);
		}

		public String getId() { return id; }
		public String getName() { return name; }
		public Bitmap getIcon() { return icon; }
	}

	private static class WindowContainer extends Item implements IWindowContainer {
		WindowContainer(CFDictionary dict) {
			super(dict);
		}
	}

	private static class AppContainer extends Item implements IAppContainer {
		private final String appDir;
		private final String cmdLine;
		private final IWindowContainer[] windows;

		/**
		 * The windows arrive already built by applications(); only the two launch strings are read
		 * here.
		 */
		AppContainer(CFDictionary dict, IWindowContainer[] windows) {
			super(dict);
			appDir = dict.getStringForKey("appDir");
			cmdLine = dict.getStringForKey("cmdLine");
			this.windows = windows;
		}

		public String getAppDir() { return appDir; }
		public String getCmdLine() { return cmdLine; }
		public IWindowContainer[] getWindows() { return windows; }
	}

	private static class GroupContainer implements IGroupContainer {
		private final String name;
		private final IAppContainer[] applications;

		GroupContainer(String name, IAppContainer[] applications) {
			this.name = name;
			this.applications = applications;
		}

		public String getName() { return name; }
		public IAppContainer[] getApplications() { return applications; }
	}
}
