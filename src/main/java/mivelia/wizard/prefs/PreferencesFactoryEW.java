/*
 * Hands out one shared in-memory root for both user and system preferences. The root is created
 * lazily on the first userRoot call and filled from the file given to setPrefPath, which must be
 * called before that first call to have any effect.
 */
package mivelia.wizard.prefs;

import mivelia.Log;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import org.slf4j.Logger;

/** Factory for the PreferencesEW tree, importing an on-disk prefs file if one is set. */
public class PreferencesFactoryEW implements PreferencesFactory {
	private static final Logger LOGGER = Log.getFor(Log.Cat.PREFS, ConfigManager.class);

	private static Path prefPath = null;

	private static PreferencesEW root = null;
	private static Object rootCreationLock = new Object();

	public PreferencesFactoryEW() {}

	static void setPrefPath(Path preferencesPath) {
		prefPath  = preferencesPath;
	}

	@Override
	public Preferences systemRoot() {
		// surprising.  let's redirect.
		LOGGER.warn("PFEW.systemRoot??  Odd, but not fatal.");
		return userRoot();
	}

	@Override
	public Preferences userRoot() {
		if(root == null) {
			synchronized(rootCreationLock) {
				if(root == null) {
					LOGGER.trace("PFEW.userRoot creating new root.");
					// instantiate root w/o parent
					root = new PreferencesEW(true);
					if(prefPath != null) {
						try (final InputStream in = Files.newInputStream(prefPath)) {
							LOGGER.trace("PFEW.userRoot importing from disk.");
							Preferences.importPreferences(in);
							LOGGER.trace("PFEW.userRoot done loading from disk.");
						} catch (Exception e) {
							LOGGER.trace("PFEW.userRoot found no file at config location.");
						}
					}
				}// singleton constructor
			}// sync
		}// singleton getter
		return root;
	}
}
