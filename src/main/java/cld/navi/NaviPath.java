package cld.navi;

import android.content.Context;
import android.os.Environment;

import cld.custom.AppConfig;

import java.io.File;

/**
 * Finds the map card: the first mount point, external storage first, then
 * AppConfig.NaviPath_mCommonPath, that holds a NaviOne folder.
 */
public class NaviPath {
	public static final String NAVIONE_DIR = "NaviOne";
	private static NaviPath mDefaultInstance = null;

	/** The map card is found through the mount points alone: the context is not needed. */
	public NaviPath(Context context) {
	}

	public static synchronized NaviPath getDefaultInstance(Context context) {
		if (mDefaultInstance == null)
			mDefaultInstance = new NaviPath(context);
		return mDefaultInstance;
	}

	/** @return the mount point holding the NaviOne folder, or null when no card has one */
	public String getNaviOneCardPath() {
		File external = Environment.getExternalStorageDirectory();
		if (external != null && new File(external, NAVIONE_DIR).isDirectory())
			return external.getAbsolutePath();
		for (String mountPoint : AppConfig.NaviPath_mCommonPath) {
			if (new File(mountPoint, NAVIONE_DIR).isDirectory())
				return mountPoint;
		}
		return null;
	}

	/** @return the NaviOne folder on the map card, or null without a card */
	public String getNaviOneDataPath() {
		String cardPath = getNaviOneCardPath();
		return cardPath == null ? null : cardPath + "/" + NAVIONE_DIR;
	}
}
