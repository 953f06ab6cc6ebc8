package mivelia.wizard.prefs;

/** An event broadcast when some {@link PrefBase value} is
 * {@link PrefBase.GetSettable#setObject(Object, PrefBase.Category) updated}.
 * @param ValType (java type erasure painfully sleazy through arguments instead of types) the type of value
 * declared/bound to the {@link #getEntry(), key}, when constructed */
public class ConfChangeEvent<ValType> {
	
	/** Because java type erasure sucks */
	private final Class<ValType> because_type_erasure_sucks;
	/** The modified configuration key */
	private final String confKey;
	/** The modification of the {@link #confKey value} */
	private final ValType val;
	
	/**
	 * The class is kept alongside the value because the type parameter is erased at runtime, so
	 * listeners can check or cast the payload through getValueClass.
	 */
	public ConfChangeEvent(Class<ValType> because_type_erasure_sucks, String confKey, ValType val) {
		this.because_type_erasure_sucks = because_type_erasure_sucks;
		this.confKey = confKey;
		this.val = val;
	}
	
	public Class<ValType> getValueClass() {
		return because_type_erasure_sucks;
	}
	
	public String getEntry() {
		return confKey;
	}
	
	/**
	 * May be null, since ephemeral entries such as batch_cursor_wait start out null.
	 */
	public ValType getNewValue() {
		return val;
	}
}
