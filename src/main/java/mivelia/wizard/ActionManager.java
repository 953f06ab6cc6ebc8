/*
 * Keeps named registries of Swing actions, each manager holding one payload object that is handed
 * to every traced callback it creates. Actions are registered under unique codes, with an optional
 * mnemonic, a keystroke that must be unique within the manager, and an optional ActiveOn group.
 * finish then groups the actions into per-group arrays, so that setNeedsState can switch a whole
 * group on or off and runNeedsCustom can ask per-action callbacks. All registration must happen
 * before finish, because finish discards the maps that registration writes to. Preference toggles
 * flip a boolean config entry and keep their checkboxes in step through a config listener.
 */
package mivelia.wizard;

import mivelia.Log;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.KeyStroke;

import org.slf4j.Logger;

@SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
public final class ActionManager<PBType> {

  // ########################################################

  @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
  public enum ActiveOn {
    FILES,
    SELECTED,
    ENCRYPTED,
    ENCRYPTED_SELECTED,
  }

  // ########################################################

  /**
   * Supplier of appropriate state for the given action
   */
  @FunctionalInterface
  public interface ActiveOnCustom {

    /**
     * Called during state updates for runtime-based up/down decisions that
     * can't be fully resolved by a simple method
     *
     * @return if <tt>null</tt>, the existing state is kept; <tt>true</tt>/<tt>false</tt>;
     * meaning {@link Action#setEnabled(boolean) setEnabled(state)} is called
     */

    Boolean enableMe(Action actref, int arg0, int arg1,
        int arg2, int arg3);
  }

  // ########################################################

  //region Thing to make Lambdas for Actions + friends

  /**
   * Callback run when a traced action fires
   */
  @FunctionalInterface
  public interface Act<T> {

    /**
     * pbobj receives the owning manager's payload object, not anything taken from the event.
     */
    void act(Action actref, T pbobj);
  }

  class TracedAction extends AbstractAction {

    /**
     * The debug check is made once, when the action is built, so later changes to the log level do
     * not affect this action.
     */
    private final boolean logInOut = LOGGER.isDebugEnabled();
    private final Act<PBType> act_cb;

    public TracedAction(String name, ActionManager.Act<PBType> cb) {
      super(name);
      act_cb = cb;
    }

    public String name() {
      return (String) getValue(Action.NAME);
    }

    public void act() {
      // As an inner class, the action reads _pbObj from the manager that created it.
      act_cb.act(this, _pbObj);
    }

    @Override
    public void actionPerformed(ActionEvent ignored) {
      if(logInOut) {
        LOGGER.debug("GUI action begins {} {}", name(), ignored);
        act();
        LOGGER.debug("GUI action ends {}", name());
      } else
        act();
    }
  }

  public class PrefToggle extends TracedAction {

    private final String prefKey;

    public PrefToggle(String name, String prefkey) {
      super(name,
          (actref, pbobj) -> {
            // Flips the stored boolean by reading it and writing its negation; the checkbox
            // selection then follows through the listener added in makeClickyThing.
            Boolean flip = CONFMGR.getAsBoolean(prefkey);
            CONFMGR.putGeneric(prefkey, !flip);
          });
      prefKey = prefkey;
    }

    public String prefkey() { return prefKey; }

    public JCheckBox makeCheckBox() { return (JCheckBox) makeClickyThing(false); }

    public JCheckBoxMenuItem makeCheckBoxMenuItem() {
      return (JCheckBoxMenuItem) makeClickyThing(true);
    }

    protected AbstractButton makeClickyThing(boolean isMenuItem) {
      AbstractButton ret =
          (isMenuItem)
          ? (new JCheckBoxMenuItem(PrefToggle.this))
          : (new JCheckBox(PrefToggle.this));

      // The listener keeps the button in sync when the preference changes elsewhere, and the
      // following line sets the starting selection.
      CONFMGR.addListener(prefkey(),
          name() + " CheckBox", (Boolean v) -> ret.setSelected(v));
      ret.setSelected(CONFMGR.getAsBoolean(prefkey()));

      return ret;
    }
  }

  //endregion

  // ########################################################
  // Getting managers

  private static final Logger LOGGER = Log.getFor(ActionManager.class);

  /**
   * Registry of managers keyed by the name given to registerManager.
   */
  private static final Map<String, ActionManager<?>> ALL = new HashMap<>(3, 0.95f);

  @SuppressWarnings("unchecked")
  public static final <T> ActionManager<T> getManager(String nope) {
    // Returns null for an unknown name, and the cast is unchecked, so the caller's T must match
    // the payload type that was registered.
    return (ActionManager<T>) ALL.get(nope);
  }

  private static final ConfigManager CONFMGR = ConfigManager.getPreferences();

  public static final <T> ActionManager<T>
      registerManager(String nope, Class<T> pbobclazz, T pbobj) {
    // Names are unique, and a second registration under the same name is rejected before any
    // manager is built.
    if(ALL.containsKey(nope))
      throw new IllegalArgumentException(
          String.format("Action manager '%s' already exists.", nope));
    var ret = new ActionManager<T>(nope, pbobclazz, pbobj);
    ALL.put(nope, ret);
    return ret;
  }

  // ########################################################

  private static final Function<String, String> NAMECHECK = String::trim;

  // ########################################################

  private static String randomLetters(Random kaios, String input) {
    int rlen = input.length();

    StringBuilder sb = new StringBuilder(rlen);
    // The upper bound of Random.ints is exclusive, so the characters drawn range from 'a' to 'y'.
    int[] bgi = kaios.ints(rlen, 'a', 'z').toArray();

    for(int ir : bgi) sb.append((char) ir);
    return sb.toString();
  }

  // ########################################################

  private final String _myName;
  /**
   * Maps each action code to its wrapper; lookups go through ensureActionIsManaged.
   */
  private final Map<String, ManagedAction> _actionsByCode;
  private final PBType _pbObj; // needed for action lambda

  /**
   * Indexed by ActiveOn ordinal and filled only by finish; it is null until then.
   */
  private Action[][] _needs;
  private Map<KeyStroke, String> _shortcuts; // kept to ensure no duplicate shortcuts
  /**
   * Holds each action's ActiveOn group until finish, which turns it into _needs and then nulls it.
   */
  private Map<Action, ActiveOn> _scratch;

  /**
   * Custom enable callbacks, which survive finish and are polled by runNeedsCustom.
   */
  private Map<Action, ActiveOnCustom> _custom;

  // ########################################################
  // ctor

  private ActionManager(String nope, Class<PBType> pbobclass, PBType _obj) {

    _myName = nope;
    _actionsByCode = new HashMap<>();
    _pbObj = _obj;
    _shortcuts = new HashMap<>();

    _scratch = new HashMap<>();
    _custom = new HashMap<>();
  }

  // ########################################################

  private ManagedAction ensureActionIsManaged(String code, String name) {

    // Why code and name? In "verbose" mode, we check the action's curent name matches
    // what the caller wants

    ManagedAction ma = null;
    // The stub exists only to build readable error messages, for example "main::[open]".
    String nameStub = (_myName + "::");
    final boolean verbose = (name != null);

    if(code != null) {
      ma = _actionsByCode.get(code);
      nameStub += "[" + code + "]";
    } else throw new NullPointerException("double nulls given to action manager retrieval");

    // A missing code throws IllegalArgumentException; when a name is given and differs from the
    // action's NAME, IllegalStateException is thrown instead.
    if(ma != null) {
      if(verbose) {
        String found = (String) ma.getAction().getValue(Action.NAME);
        if(!name.equals(found))
          throw new IllegalStateException(
              "Action <" + nameStub + "> exists but is named <" + found
              + "> rather than requested <" + name + ">!");
      } // verbose
    } else {
      throw new IllegalArgumentException(
          "Action <" + nameStub + "> was never registered as a managed action!");
    }

    return ma;
  }

  public final Action register(String code, String name, Act<PBType> cb,
      int chmnemonic, String shortcutAccel, ActiveOn... controls) {

    // Trims the display name, so " Open " is stored as "Open".
    name = NAMECHECK.apply(name);

    // let local variable types get the right constructor
    // this then returns superclass type
    var ret = new TracedAction(name, cb);
    return registerAux(code, ret, chmnemonic, shortcutAccel, controls);
  }

  public final PrefToggle registerToggle(String code, String name, String prefkey,
      int chmnemonic, String shortcutAccel, ActiveOn... controls) {

    name = NAMECHECK.apply(name);

    var ret = new PrefToggle(name, prefkey);
    return registerAux(code, ret, chmnemonic, shortcutAccel, controls);
  }

  /**
   * Register some dataless action whose actionPerformed does nothing.
   */
  public final Action registerDataOnly(String code, String name,
      int chmnemonic, String shortcutAccel, ActiveOn... controls) {

    name = NAMECHECK.apply(name);
    return registerAux(code, new AbstractAction(name) {
      @Override
      public void actionPerformed(ActionEvent ignored) {/* intentionally empty */}
    }, chmnemonic, shortcutAccel, controls);
  }

  private <AType extends Action> AType registerAux(String code, AType ret,
      int chmnemonic, String shortcutAccel, ActiveOn... controls) {
    final String codespec = "<" + _myName + "::" + code + ">";

    // The duplicate-code check runs before anything else, so a rejected code never reserves a
    // shortcut.
    if(_actionsByCode.containsKey(code))
      throw new IllegalArgumentException(
          "An action coded " + codespec + " has already been registered!");

    // A mnemonic of zero means no mnemonic key is set.
    if(chmnemonic != 0x00)
      ret.putValue(Action.MNEMONIC_KEY, chmnemonic);

    if(shortcutAccel != null) {
      // KeyStroke.getKeyStroke returns null for an unparsable string, which is reported as an
      // invalid accelerator.
      KeyStroke shootme = KeyStroke.getKeyStroke(shortcutAccel);
      if(shootme != null) {
        String dupe = _shortcuts.get(shootme);
        if(dupe == null) {
          // The shortcut is recorded under the action's code so that a later clash can name the
          // earlier owner.
          _shortcuts.put(shootme, code);
          ret.putValue(Action.ACCELERATOR_KEY, shootme);
        } else
          throw new IllegalArgumentException("Action " + codespec
              + " requests a shortcut already registered by <" + dupe + ">");
      } else throw new IllegalArgumentException(
          "Action " + codespec + " given an invalid shortcut accelerator string:  "
          + shortcutAccel);
    }

    // After finish, _shortcuts and _scratch are null, so registering an action with a shortcut or
    // a group at that point fails.
    var ma = new ManagedAction(ret);
    _actionsByCode.put(code, ma);

    // only the first entry is used; an empty array means always on
    if(controls.length > 0)
      _scratch.put(ret, controls[0]);

    return ret;
  }

  public void needsCustom(String code, ActiveOnCustom factory) {
    var ma = ensureActionIsManaged(code, null);
    var act = ma.getAction();

    // A second call for the same action replaces its earlier callback.
    _custom.put(act, factory);
  }

  /**
   * Final processing after all actions have been registered
   */
  public void finish() {
    ActiveOn[] enumvals = ActiveOn.values();

    // -- gather quantities

    int[] coounts = new int[enumvals.length]; // init all 0
    // Counts the actions in each group; for example, two SELECTED and one FILES give counts
    // [1,2,0,0].
    for(var entry : _scratch.entrySet())
      coounts[entry.getValue().ordinal()]++;

    // -- populate

    // - receptacles

    _needs = new Action[enumvals.length][];
    for(int xi = 0; xi < coounts.length; xi++)
      _needs[xi] = new Action[coounts[xi]];

    // - distribute

    // counts changes from number to index
    for(var entry : _scratch.entrySet()) {
      int xi = entry.getValue().ordinal();
      // Counts are decremented before use, so each group fills from its last slot down and ends at
      // 0; in the example, SELECTED fills indexes 1 and then 0.
      coounts[xi] -= 1;
      _needs[xi][coounts[xi]] = entry.getKey();
    }

    // -- cleanup

    _scratch = null;
    // Shortcuts are only needed to reject duplicates during registration, so they are dropped
    // here.
    _shortcuts = null;
  }

  // ########################################################

  public void setNeedsState(ActiveOn which, boolean state) {
    // throws NPE when not finished
    //noinspection ConstantConditions
    Action todo[] = _needs[which.ordinal()];
    // An empty group, such as ENCRYPTED with no members, leaves nothing changed.
    for(var xi : todo)
      xi.setEnabled(state);
  }

  /**
   * @see ActiveOnCustom#enableMe(Action, int, int, int, int)
   */
  public void runNeedsCustom(int arg0, int arg1, int arg2, int arg3) {
    for(var eit : _custom.entrySet()) {
      Action key = eit.getKey();
      var val = eit.getValue();

      Boolean result = val.enableMe(key, arg0, arg1, arg2, arg3);
      // A null result leaves that action's current state as it is.
      if(result != null)
        key.setEnabled(result);
    }
  }

  // ########################################################
  // Getter bits

  public Action getAction(String code) {
    Objects.requireNonNull(code, "null action code passed");
    return ensureActionIsManaged(code, null).getAction();
  }

  /**
   * Throws ClassCastException if the code was registered as something other than a toggle.
   */
  public PrefToggle getPrefToggle(String code) { return (PrefToggle) getAction(code); }

  public Action setEnabled(String code, boolean state) {
    var ret = getAction(code);
    ret.setEnabled(state);
    return ret;
  }

  // ########################################################

  public class ManagedAction {

    private final Action _action;
    /**
     * Overwritten in the constructor, so calling resume before any suspend restores the state the
     * action had when it was wrapped.
     */
    private boolean _previousEnabledState = false;

    public ManagedAction(Action action) {
      _action = Objects.requireNonNull(action, "ManagedAction ctor given a null action");
      _previousEnabledState = _action.isEnabled();
    }

    public Action getAction() { return _action; }

    public void suspend() {
      // Calling suspend twice records the disabled state, so a single resume afterwards leaves the
      // action disabled.
      _previousEnabledState = _action.isEnabled();
      _action.setEnabled(false);
    }

    public void resume() { _action.setEnabled(_previousEnabledState); }

    public boolean equals(ManagedAction obj) {
      // Two wrappers count as equal when they wrap equal actions.
      return (_action.equals(obj._action));
    }
  }
}
