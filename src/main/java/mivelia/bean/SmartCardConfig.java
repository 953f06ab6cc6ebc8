package mivelia.bean;

import mivelia.io.jaxb.SmartCardLibrary;

/**
 * A configured smart card library chosen for this OS, from which PKCS#11 providers are built.
 * The library entries name no slot, so every config asks for any slot (-1), and the providers
 * try the slots in turn.
 */
public class SmartCardConfig {

	private final String name;
	private final String libraryPath;
	/**
	 * Always -1 (any slot), because library entries name no slot; callers treat any negative value
	 * as "try each slot".
	 */
	private final int slot = -1;

	public SmartCardConfig(SmartCardLibrary lib) {
		this.name = lib.getName();
		this.libraryPath = lib.getPath();
	}

	public String getName() {
		return name;
	}

	public String getLibraryPath() {
		return libraryPath;
	}

	/** @return the slot to use, or a negative number for any slot */
	public int getSlot() {
		return slot;
	}

	@Override
	public String toString() {
		// Shown as "name (path)", so two entries for the same name can be told apart.
		return name + " (" + libraryPath + ")";
	}
}
