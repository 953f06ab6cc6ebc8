package mivelia.wizard.prefs;

/** Type-antierasure tool for {@link ConfigManager}.
 * Unifies the underlying key access and update operations into one type.
 */
abstract class PrefBase {
	/** Typed access to a single configuration entry. */
	protected interface GetSettable<PreferenceType> {
		
		/** Name of the key which this reference governs. */
		String name();
		
		PreferenceType get();
		
		/**
		 * Returns a GetSettable, presumably this one, so calls can be chained; the Category tells
		 * how the value is kept.
		 */
		GetSettable<PreferenceType> setObject(PreferenceType p, Category s);
	}
	
	/** Looks up the entry named {@code preferencename} with values of {@code preferenceClass}. */
	protected abstract <PreferenceType> GetSettable<PreferenceType> lookup(String preferencename, Class<PreferenceType> preferenceClass);
	
	/** Starts tracking an ephemeral entry.
	 * @param preferencename the key to track
	 * @param preferenceClass the class of the entry's values
	 * @param initialValue an initial value for the entry; might be {@code null}
	 */
	protected abstract <PreferenceType> GetSettable<PreferenceType> trackEphemeral
		(String preferencename, Class<PreferenceType> preferenceClass, PreferenceType initialValue);
	
	/** Stops tracking an entry added by {@link #trackEphemeral(String, Class, Object)}. */
	protected abstract void untrackEphemeral(String preferencename);
	
	
	/**
	 * Keys setters use PERSIST and ephemeral groups use TRANSIENT.
	 */
	protected static enum Category {
		DEFAULT,
		PERSIST,
		TRANSIENT;
	}
	
}
