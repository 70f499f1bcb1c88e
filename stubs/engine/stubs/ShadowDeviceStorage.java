/*
 * Device stand-in: the app's OBB folder on shared storage, which Robolectric's device does not
 * build, placed under Robolectric's external storage directory as a phone places it.
 */
package stubs;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@Implements(Environment.class)
public class ShadowDeviceStorage extends ShadowEnvironment {

	@Implementation
	protected static File[] buildExternalStorageAppObbDirs(String packageName) {
		// One folder only; Android's Environment builds one per external volume.
		return new File[] {new File(getExternalStorageDirectory(), "Android/obb/" + packageName)};
	}
}
