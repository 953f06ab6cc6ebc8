/*
 * Implements an in-memory java.util.prefs node: AbstractPreferences calls these Spi hooks, and
 * each node keeps its entries and children in TreeMaps, so keys and child names come back sorted.
 * Nothing reaches disk, since markForSave, syncSpi and flushSpi do nothing.
 */
package mivelia.wizard.prefs;

import mivelia.Log;

import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

import org.slf4j.Logger;

/** An in-memory Preferences node, holding its entries and children in maps. */
class PreferencesEW extends AbstractPreferences {
	private static final Logger LOGGER = Log.getFor(Log.Cat.PREFS, ConfigManager.class);
	
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	
	private Map<String, String> _content;
	private Map<String, PreferencesEW> _children;
	private boolean _isRemoved;
	
	// the root constructor
	PreferencesEW (boolean isRoot) {
		// AbstractPreferences requires a root to have a null parent and an empty name.
		super(null,"");
		LOGGER.trace("new PEW root");
		
		_content = new TreeMap<>();
		_children = new TreeMap<>();
		_isRemoved = false;
	}

	protected PreferencesEW(AbstractPreferences parent, String name) {
		super(parent, name);
		LOGGER.trace("new PEW node of <{}>, named <{}>", parent, name);
		
		_content = new TreeMap<>();
		_children = new TreeMap<>();
		_isRemoved = false;
	}

	// currently a no-op
	private void markForSave() {
	}

	@Override
	protected void putSpi(String key, String value) {
		this._content.put(key, value);
		markForSave();
	}

	@Override
	protected String getSpi(String key) {
		// Returns null for an absent key, which AbstractPreferences turns into the caller's
		// default.
		return _content.get(key);
	}

	@Override
	protected void removeSpi(String key) {
		_content.remove(key);
		markForSave();
	}

	@Override
	protected void removeNodeSpi() throws BackingStoreException {
		// Empties the node, flags it removed, drops its children and detaches it from the parent
		// only while the parent still maps this name to this very node.
		_content = new TreeMap<>();
		_isRemoved = true;
		_children.clear();
		((PreferencesEW) parent())._children.remove(name(), this);
		markForSave();
	}

	@Override
	protected String[] keysSpi() throws BackingStoreException {
		return _content.keySet().toArray(EMPTY_STRING_ARRAY);
	}

	@Override
	protected String[] childrenNamesSpi() throws BackingStoreException {
		return _children.keySet().toArray(EMPTY_STRING_ARRAY);
	}

	@Override
	protected PreferencesEW childSpi(String name) {
		// reuse a live child, otherwise create a fresh one
		PreferencesEW ew = _children.get(name);
		// A child is replaced if either this class's flag or AbstractPreferences' own removal
		// state marks it removed.
		if (ew == null || ew._isRemoved || ew.isRemoved()){
			ew = new PreferencesEW(this, name);
			this._children.put(name, ew);
		}
		
		return ew;
	}

	@Override
	protected void syncSpi() throws BackingStoreException {
	}
	
	@Override
	protected void flushSpi() throws BackingStoreException {
	}
}
