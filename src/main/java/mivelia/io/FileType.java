package mivelia.io;

import mivelia.Constants;

/**
 * The kinds of files the program writes, by extension.
 */
public enum FileType {

	SINGLE(Constants.EXTENSION_SINGLE, "application/x-wzd", "Encryption Wizard Encrypted File"),
	ARCHIVE(Constants.EXTENSION_ARCHIVE, "application/x-wza", "Encryption Wizard Encrypted Archive"),
	KEYCHAIN(Constants.EXTENSION_KEYCHAIN, "application/x-wzk", "Encryption Wizard Keychain");

	private final String dotExtension;
	private final String mimeType;
	private final String description;

	private FileType(String dotExtension, String mimeType, String description) {
		this.dotExtension = dotExtension;
		this.mimeType = mimeType;
		this.description = description;
	}

	/**
	 * @param ext an extension, with or without its leading dot, in any case
	 * @return the type using that extension
	 * @throws IllegalArgumentException if no type uses it
	 */
	public static FileType lookupByExt(String ext) {
		// Both forms are compared ignoring case, so "x", ".x" and ".X" all find the type whose
		// extension is ".x".
		for (FileType t : values()) {
			// A null extension matches nothing and ends in the exception, as equalsIgnoreCase
			// returns false for null.
			if (t.getPlainExtension().equalsIgnoreCase(ext) || t.dotExtension.equalsIgnoreCase(ext))
				return t;
		}
		throw new IllegalArgumentException("No file type for extension '" + ext + "'");
	}

	public String getMimeType() {
		return mimeType;
	}

	/** @return the extension with its leading dot, e.g. ".wzd" */
	public String getDotExtension() {
		return dotExtension;
	}

	/** @return the extension without its dot, e.g. "wzd" */
	public String getPlainExtension() {
		// Drops the first character unchecked, so every extension must start with its dot.
		return dotExtension.substring(1);
	}

	/** @return the description shown to the user for files of this type */
	public String getDescription() {
		return description;
	}
}
