package packageguard;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Reads a package's info through the package manager. A package removed since the list of
 * installed applications was taken throws NameNotFoundException, which callers skip.
 */
public class PackageGuard {
	public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags)
			throws PackageManager.NameNotFoundException {
		return pm.getPackageInfo(packageName, flags);
	}
}
