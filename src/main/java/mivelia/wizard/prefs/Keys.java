/*
 * Declares the preference entries and their typed accessors on top of PrefBase's lookup and
 * ephemeral-tracking hooks. PrCnf lists each persistent entry with its value class, a flag, a
 * string key, and an optional option name with a converter for that option's argument. The
 * get_/set_ pairs reach the same entries through lookup and write with Category.PERSIST. The
 * SmartCard, Progress and GUI groups track caller-prefixed entries when their factory methods
 * build them and untrack them on close. Their listen_ methods cast the running instance to
 * ConfigManager, so they work only when it is one.
 */
package mivelia.wizard.prefs;

import mivelia.ui.bits.FileDisplayStyle;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.wizard.GuiMode;

import java.util.function.Consumer;
import java.util.function.Function;

@SuppressWarnings("all")
public abstract class Keys extends PrefBase {

	/** Entry names */
	public static enum PrCnf {
		/**
		 * Constructor arguments in order: value class, the flag kept as aucB, the key kept as
		 * aucS, an option name, and the function turning that option's argument into a value; the
		 * last two are null where an entry has no option.
		 */
		hash_defaults               (String.class                   , true , "true", null, null                                           ),
		file_display_encfirst       (Boolean.class                  , true , "aucFileDisplayEncrypted", null, null                        ),
		warn_bcfips_lowkeys         (Boolean.class                  , true , "true", null, null                                           ),
		/**
		 * The keysize argument goes through Integer.parseInt, so "256" yields 256 and a
		 * non-numeric argument throws NumberFormatException when optVal is applied.
		 */
		aes                         (Integer.class                  , true , "aucAESKeyLength", "keysize", s->Integer.parseInt(s)         ),
		restore_archive_attributes  (Boolean.class                  , true , "aucArchiveRestoreAttr", null, null                          ),
		compat33_siter              (Boolean.class                  , false, "aucCompat33SIter", null, null                               ),
		/**
		 * The converter ignores its argument and always yields TRUE, so giving the meta option at
		 * all turns the entry on.
		 */
		prompt_for_metadata         (Boolean.class                  , true , "aucPromptMetadata", "meta", s->Boolean.TRUE                 ),
		file_display_tooltip        (Boolean.class                  , true , "aucFileDisplayTooltip", null, null                          ),
		/**
		 * Only surrounding whitespace is stripped: " : " becomes ":".
		 */
		hash_separator              (String.class                   , true , "true", "hash-sep", s->s.trim()                              ),
		clipboard_clear_delay       (Integer.class                  , true , "aucClipboardAutoClear", null, null                          ),
		file_ask_output             (Boolean.class                  , true , "aucFileAskOutput", null, null                               ),
		/**
		 * Every argument except exactly "off" gives true: "on" gives true, "off" gives false, and
		 * "OFF" gives true because equals is case-sensitive; a null argument also gives true since
		 * "off".equals(null) is false.
		 */
		delete_files_securely       (Boolean.class                  , true , "aucSecureDelete", "secure-delete", s->!"off".equals(s)      ),
		/**
		 * Same shape as secure-delete: only the exact string "lower" gives false, so "upper" or
		 * anything else gives true.
		 */
		hash_upper                  (Boolean.class                  , true , "true", "hash-case", s->!"lower".equals(s)                   ),
		keychain_show_passphrases   (Boolean.class                  , true , "aucKeychainShowPass", null, null                            ),
		/**
		 * The argument is ignored; the option always maps to PostProcInputHandling.DELETE.
		 */
		post_proc_inputs            (PostProcInputHandling.class    , true , "aucPostProcInputs", "delete-inputs", s->PostProcInputHandling.DELETE),
		guilaf                      (String.class                   , true , "true", null, null                                           ),
		file_display_style          (FileDisplayStyle.class         , true , "aucFileDisplayStyle", null, null                            ),
		/**
		 * nop has no key, option or converter, Void as its type and a false flag.
		 */
		nop                         (Void.class                     , false, null, null, null                                             );
		
		/**
		 * Fields are wildcard-typed so one enum can hold entries of different types; the generic
		 * constructor is the only place a constant's class and its converter's result type are
		 * checked against each other, e.g. aes pairs Integer.class with Integer.parseInt.
		 */
		public final Class<?> type;
		public final boolean aucB;
		public final String aucS;
		/**
		 * Null together with optVal when the entry has no option, so optVal must not be applied
		 * without checking this first.
		 */
		public final String option;
		// converts the argument of {@link #option} into the entry's value
		public final Function<String, ?> optVal; 
		
		<ValType> PrCnf(Class<ValType> t, boolean enable, String aucKey, String optName, Function<String, ValType> o) {
			type = t;
			aucB = enable;
			aucS = aucKey;
			option = optName;
			optVal = o;
		}
		
		/**
		 * Renders name, simple type name, key and flag, e.g. aes gives
		 * "[aes,Integer,aucAESKeyLength/true]" and nop gives "[nop,Void,null/false]" since %s
		 * prints a null key as "null".
		 */
		public String toString() {
			return String.format("[%s,%s,%s/%s]", this.name(), type.getSimpleName(), aucS, aucB);
		}
	}



	/**
	 * Each accessor passes a string literal equal to its PrCnf constant name plus the matching
	 * class, so renaming a constant or changing its type means editing the literal and class here
	 * as well. Setters write with Category.PERSIST, unlike the ephemeral groups, which write with
	 * TRANSIENT.
	 */
	public String get_hash_defaults() { return this.<String>lookup("hash_defaults", String.class).get(); }
	public void set_hash_defaults(String s) { this.<String>lookup("hash_defaults", String.class).setObject(s, Category.PERSIST) ; }
	public Boolean get_file_display_encfirst() { return this.<Boolean>lookup("file_display_encfirst", Boolean.class).get(); }
	public void set_file_display_encfirst(Boolean b) { this.<Boolean>lookup("file_display_encfirst", Boolean.class).setObject(b, Category.PERSIST) ; }
	public Boolean get_warn_bcfips_lowkeys() { return this.<Boolean>lookup("warn_bcfips_lowkeys", Boolean.class).get(); }
	public void set_warn_bcfips_lowkeys(Boolean b) { this.<Boolean>lookup("warn_bcfips_lowkeys", Boolean.class).setObject(b, Category.PERSIST) ; }
	public Integer get_aes() { return this.<Integer>lookup("aes", Integer.class).get(); }
	public void set_aes(Integer i) { this.<Integer>lookup("aes", Integer.class).setObject(i, Category.PERSIST) ; }
	public Boolean get_restore_archive_attributes() { return this.<Boolean>lookup("restore_archive_attributes", Boolean.class).get(); }
	public void set_restore_archive_attributes(Boolean b) { this.<Boolean>lookup("restore_archive_attributes", Boolean.class).setObject(b, Category.PERSIST) ; }
	public Boolean get_compat33_siter() { return this.<Boolean>lookup("compat33_siter", Boolean.class).get(); }
	public void set_compat33_siter(Boolean b) { this.<Boolean>lookup("compat33_siter", Boolean.class).setObject(b, Category.PERSIST) ; }
	public Boolean get_prompt_for_metadata() { return this.<Boolean>lookup("prompt_for_metadata", Boolean.class).get(); }
	public void set_prompt_for_metadata(Boolean b) { this.<Boolean>lookup("prompt_for_metadata", Boolean.class).setObject(b, Category.PERSIST) ; }
	public Boolean get_file_display_tooltip() { return this.<Boolean>lookup("file_display_tooltip", Boolean.class).get(); }
	public void set_file_display_tooltip(Boolean b) { this.<Boolean>lookup("file_display_tooltip", Boolean.class).setObject(b, Category.PERSIST) ; }
	public String get_hash_separator() { return this.<String>lookup("hash_separator", String.class).get(); }
	public void set_hash_separator(String s) { this.<String>lookup("hash_separator", String.class).setObject(s, Category.PERSIST) ; }
	public Integer get_clipboard_clear_delay() { return this.<Integer>lookup("clipboard_clear_delay", Integer.class).get(); }
	public void set_clipboard_clear_delay(Integer i) { this.<Integer>lookup("clipboard_clear_delay", Integer.class).setObject(i, Category.PERSIST) ; }
	public Boolean get_file_ask_output() { return this.<Boolean>lookup("file_ask_output", Boolean.class).get(); }
	public void set_file_ask_output(Boolean b) { this.<Boolean>lookup("file_ask_output", Boolean.class).setObject(b, Category.PERSIST) ; }
	public Boolean get_delete_files_securely() { return this.<Boolean>lookup("delete_files_securely", Boolean.class).get(); }
	public void set_delete_files_securely(Boolean b) { this.<Boolean>lookup("delete_files_securely", Boolean.class).setObject(b, Category.PERSIST) ; }
	public Boolean get_hash_upper() { return this.<Boolean>lookup("hash_upper", Boolean.class).get(); }
	public void set_hash_upper(Boolean b) { this.<Boolean>lookup("hash_upper", Boolean.class).setObject(b, Category.PERSIST) ; }
	public Boolean get_keychain_show_passphrases() { return this.<Boolean>lookup("keychain_show_passphrases", Boolean.class).get(); }
	public void set_keychain_show_passphrases(Boolean b) { this.<Boolean>lookup("keychain_show_passphrases", Boolean.class).setObject(b, Category.PERSIST) ; }
	public PostProcInputHandling get_post_proc_inputs() { return this.<PostProcInputHandling>lookup("post_proc_inputs", PostProcInputHandling.class).get(); }
	public void set_post_proc_inputs(PostProcInputHandling p) { this.<PostProcInputHandling>lookup("post_proc_inputs", PostProcInputHandling.class).setObject(p, Category.PERSIST) ; }
	public String get_guilaf() { return this.<String>lookup("guilaf", String.class).get(); }
	public void set_guilaf(String s) { this.<String>lookup("guilaf", String.class).setObject(s, Category.PERSIST) ; }
	public FileDisplayStyle get_file_display_style() { return this.<FileDisplayStyle>lookup("file_display_style", FileDisplayStyle.class).get(); }
	public void set_file_display_style(FileDisplayStyle f) { this.<FileDisplayStyle>lookup("file_display_style", FileDisplayStyle.class).setObject(f, Category.PERSIST) ; }


	//
	// ephemeral config keys
	//
	
	/** Base implementation for ephemeral configuration key groups. */
	private class EphemeralBase implements AutoCloseable {
		/**
		 * Group-wide prefix of the form Name+caller+; each entry name is this prefix plus a fixed
		 * suffix, and close repeats the same concatenation, so the two must stay identical.
		 */
		protected final String prefix;
		protected final String callerID;
		/**
		 * Set by close; subclasses check it first so a second close, or finalize after an explicit
		 * close, does not untrack again.
		 */
		protected boolean closed = false;
		
		protected EphemeralBase(String prefix, String callerID) {
			this.prefix = prefix;
			this.callerID = callerID;
		}
		
		/** The caller's identifier for this group. */
		public String id() { return callerID; }
		
		@Override
		public void close() {
			// Only flips the flag; subclass overrides untrack their entries before calling this.
			closed = true;
		}
		
		@Override
		protected void finalize() throws Throwable {
			// Runs the subclass's close when the collector finalizes an unclosed group, so its
			// entries are untracked eventually; super.finalize sits in finally so it still runs if
			// close throws. Its timing follows garbage collection, so an explicit close is what
			// untracks promptly.
			try {
				close();
			}
			finally {
				super.finalize();
			}
		}
	}
	
	
	//
	// EPHEMERAL SmartCard
	//
	
	/** Ephemeral keys for smart card events */
	public final class SmartCard extends EphemeralBase {
		/** Whether a smart card is available */
		private final GetSettable<Boolean> entry_available;
		/** Whether an access check is in progress */
		private final GetSettable<Boolean> entry_access_check_active;
		
		
		private SmartCard(String caller) {
			// Caller "login" gives the prefix "SmartCard+login+", so the keys are
			// "SmartCard+login+available" and "SmartCard+login+access_check_active"; the caller
			// string is what keeps key names of different groups apart.
			super("SmartCard+" + caller + "+", caller);
			
			entry_available                = trackEphemeral(prefix + "available", Boolean.class, false);
			entry_access_check_active      = trackEphemeral(prefix + "access_check_active", Boolean.class, false);
		}
		
		public final Boolean get_available() { return entry_available.get(); }
		public final void set_available(Boolean t) { entry_available.setObject(t, Category.TRANSIENT); }
		/**
		 * Registers h under this entry's full prefixed key with the outer instance cast to
		 * ConfigManager and returns whatever handle addListener gives; the cast throws
		 * ClassCastException if the concrete Keys subclass is not a ConfigManager.
		 */
		public final Object listen_available(ConfChangeListener<Boolean> h) { return ((ConfigManager) Keys.this).addListener(entry_available.name(), h); }
		/**
		 * Wraps the consumer in a ConfChangeListener named by id(), so handles carry the caller's
		 * identifier, and passes the consumer only the event's new value.
		 */
		public final Object listen_available(Consumer<Boolean> c) { return listen_available(new ConfChangeListener<Boolean>(id(), event -> c.accept(event.getNewValue()))); }
		/**
		 * The full prefixed name, the same one the listen_ methods register under.
		 */
		public final String key_available() { return entry_available.name(); }
		
		public final Boolean get_access_check_active() { return entry_access_check_active.get(); }
		public final void set_access_check_active(Boolean t) { entry_access_check_active.setObject(t, Category.TRANSIENT); }
		public final Object listen_access_check_active(ConfChangeListener<Boolean> h) { return ((ConfigManager) Keys.this).addListener(entry_access_check_active.name(), h); }
		public final Object listen_access_check_active(Consumer<Boolean> c) { return listen_access_check_active(new ConfChangeListener<Boolean>(id(), event -> c.accept(event.getNewValue()))); }
		public final String key_access_check_active() { return entry_access_check_active.name(); }
		
		
		/** Untracks this group's entries. */
		public void close() {
			// The early return keeps close idempotent, so a repeated call does not untrack the
			// keys a second time.
			if (closed == true)
				return;
			
			// Suffixes must match those passed to trackEphemeral in the constructor, or the entry
			// stays tracked.
			untrackEphemeral(prefix + "available");
			untrackEphemeral(prefix + "access_check_active");
			
			// The flag is set only after both entries are untracked.
			super.close();
		}
	}

	/** @see SmartCard */
	public final SmartCard ephemeralSmartCard(String caller) {
		// Each call builds a new group and tracks its entries at once; the same caller string
		// twice gives two groups over the same key names, and closing either one calls
		// untrackEphemeral on names the other still uses.
		return new SmartCard(caller);
	}


	//
	// EPHEMERAL Progress
	//
	
	/** Ephemeral keys for progress events */
	public final class Progress extends EphemeralBase {
		/** Description of the progress */
		private final GetSettable<String> entry_note;
		/** Numeric completion of the progress */
		private final GetSettable<Double> entry_percent_complete;
		
		
		private Progress(String caller) {
			// Caller "encrypt" gives the keys "Progress+encrypt+note" and
			// "Progress+encrypt+percent_complete".
			super("Progress+" + caller + "+", caller);
			
			// The note starts empty and completion at 0.0; no range is checked on completion
			// values here, so any scale passes through unchanged.
			entry_note                     = trackEphemeral(prefix + "note", String.class, "");
			entry_percent_complete         = trackEphemeral(prefix + "percent_complete", Double.class, 0.0);
		}
		
		public final String get_note() { return entry_note.get(); }
		public final void set_note(String t) { entry_note.setObject(t, Category.TRANSIENT); }
		public final Object listen_note(ConfChangeListener<String> h) { return ((ConfigManager) Keys.this).addListener(entry_note.name(), h); }
		public final Object listen_note(Consumer<String> c) { return listen_note(new ConfChangeListener<String>(id(), event -> c.accept(event.getNewValue()))); }
		public final String key_note() { return entry_note.name(); }
		
		public final Double get_percent_complete() { return entry_percent_complete.get(); }
		public final void set_percent_complete(Double t) { entry_percent_complete.setObject(t, Category.TRANSIENT); }
		public final Object listen_percent_complete(ConfChangeListener<Double> h) { return ((ConfigManager) Keys.this).addListener(entry_percent_complete.name(), h); }
		public final Object listen_percent_complete(Consumer<Double> c) { return listen_percent_complete(new ConfChangeListener<Double>(id(), event -> c.accept(event.getNewValue()))); }
		public final String key_percent_complete() { return entry_percent_complete.name(); }
		
		
		/** Untracks this group's entries. */
		public void close() {
			if (closed == true)
				return;
			
			// Mirrors the two suffixes tracked in the constructor.
			untrackEphemeral(prefix + "note");
			untrackEphemeral(prefix + "percent_complete");
			
			super.close();
		}
	}

	/** @see Progress */
	public final Progress ephemeralProgress(String caller) {
		return new Progress(caller);
	}


	//
	// EPHEMERAL GUI
	//
	
	/** Ephemeral keys for GUI and similar operations */
	public final class GUI extends EphemeralBase {
		/** The GUI is currently engaged in an operation */
		private final GetSettable<Boolean> entry_operation_running;
		/** Compress the output */
		private final GetSettable<Boolean> entry_compress;
		/** Suspend events during batch updates */
		private final GetSettable<Boolean> entry_batch_event_suspend;
		/** Cursor wait state during batch updates */
		private final GetSettable<GuiMode.CursorWait> entry_batch_cursor_wait;
		
		
		private GUI(String caller) {
			// Caller "main" gives keys such as "GUI+main+operation_running" and
			// "GUI+main+batch_cursor_wait".
			super("GUI+" + caller + "+", caller);
			
			entry_operation_running        = trackEphemeral(prefix + "operation_running", Boolean.class, false);
			entry_compress                 = trackEphemeral(prefix + "compress", Boolean.class, false);
			entry_batch_event_suspend      = trackEphemeral(prefix + "batch_event_suspend", Boolean.class, false);
			// The cursor-wait entry starts as null, which trackEphemeral's contract allows, so
			// get_batch_cursor_wait and its listeners can see null until a value is set.
			entry_batch_cursor_wait        = trackEphemeral(prefix + "batch_cursor_wait", GuiMode.CursorWait.class, null);
		}
		
		public final Boolean get_operation_running() { return entry_operation_running.get(); }
		public final void set_operation_running(Boolean t) { entry_operation_running.setObject(t, Category.TRANSIENT); }
		public final Object listen_operation_running(ConfChangeListener<Boolean> h) { return ((ConfigManager) Keys.this).addListener(entry_operation_running.name(), h); }
		public final Object listen_operation_running(Consumer<Boolean> c) { return listen_operation_running(new ConfChangeListener<Boolean>(id(), event -> c.accept(event.getNewValue()))); }
		public final String key_operation_running() { return entry_operation_running.name(); }
		
		public final Boolean get_compress() { return entry_compress.get(); }
		public final void set_compress(Boolean t) { entry_compress.setObject(t, Category.TRANSIENT); }
		public final Object listen_compress(ConfChangeListener<Boolean> h) { return ((ConfigManager) Keys.this).addListener(entry_compress.name(), h); }
		public final Object listen_compress(Consumer<Boolean> c) { return listen_compress(new ConfChangeListener<Boolean>(id(), event -> c.accept(event.getNewValue()))); }
		public final String key_compress() { return entry_compress.name(); }
		
		public final Boolean get_batch_event_suspend() { return entry_batch_event_suspend.get(); }
		public final void set_batch_event_suspend(Boolean t) { entry_batch_event_suspend.setObject(t, Category.TRANSIENT); }
		public final Object listen_batch_event_suspend(ConfChangeListener<Boolean> h) { return ((ConfigManager) Keys.this).addListener(entry_batch_event_suspend.name(), h); }
		public final Object listen_batch_event_suspend(Consumer<Boolean> c) { return listen_batch_event_suspend(new ConfChangeListener<Boolean>(id(), event -> c.accept(event.getNewValue()))); }
		public final String key_batch_event_suspend() { return entry_batch_event_suspend.name(); }
		
		public final GuiMode.CursorWait get_batch_cursor_wait() { return entry_batch_cursor_wait.get(); }
		public final void set_batch_cursor_wait(GuiMode.CursorWait t) { entry_batch_cursor_wait.setObject(t, Category.TRANSIENT); }
		public final Object listen_batch_cursor_wait(ConfChangeListener<GuiMode.CursorWait> h) { return ((ConfigManager) Keys.this).addListener(entry_batch_cursor_wait.name(), h); }
		public final Object listen_batch_cursor_wait(Consumer<GuiMode.CursorWait> c) { return listen_batch_cursor_wait(new ConfChangeListener<GuiMode.CursorWait>(id(), event -> c.accept(event.getNewValue()))); }
		public final String key_batch_cursor_wait() { return entry_batch_cursor_wait.name(); }
		
		
		/** Untracks this group's entries. */
		public void close() {
			if (closed == true)
				return;
			
			// Untracks the four suffixes from the constructor; an entry added there needs a
			// matching line here.
			untrackEphemeral(prefix + "operation_running");
			untrackEphemeral(prefix + "compress");
			untrackEphemeral(prefix + "batch_event_suspend");
			untrackEphemeral(prefix + "batch_cursor_wait");
			
			super.close();
		}
	}

	/** @see GUI */
	public final GUI ephemeralGUI(String caller) {
		return new GUI(caller);
	}

}
