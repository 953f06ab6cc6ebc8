package mivelia.util;

import mivelia.Log;

import java.security.GeneralSecurityException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.slf4j.Logger;

/**
 * Interface to a smartcard library.
 * <p>
 * Callback handler is used to pass and receive authentication data.
 * </p>
 */
public abstract class SmartCard implements CallbackHandler {

  /** Internal logger. */
  protected static final Logger LOGGER = Log.getFor(Log.Cat.SMARTCARD, SmartCard.class);


  /**
   * Same file name is used for reading saved settings and for writing them back.
   */
  protected static final String CONFFILENAME = "smartcardlibs.xml";


  /**
   * Created lazily by getSmartCard and then kept for the rest of the run.
   */
  private static SmartCard SINGLETON = null;


  /**
   * Get the default singleton instance.
   * @return an instance.  Never null.
   */
  public synchronized static SmartCard getSmartCard() {
    // The method is synchronized, so at most one SmartCardImpl is ever constructed even with
    // concurrent first calls.
    if (SINGLETON == null) {
      LOGGER.debug("Intializing smart card interface");
      try {
        SINGLETON = new SmartCardImpl();
      } catch (GeneralSecurityException xx) {
        // A security failure is rethrown unchecked, and SINGLETON stays null, so a later call
        // tries construction again.
        throw new RuntimeException("SmartCard construction triggered security failure", xx);
      }
      LOGGER.debug("Intialization of smart card interface finished");
    }
    return SINGLETON;
  }


  protected SmartCard() {}


  /**
   * Write the current configuration out to a file.
   * @return {@code true} if the configuration file was successfully written.
   */
  public abstract boolean saveConfig();


  /**
   * Are the smartcard libraries in a state where they could work if files are present?
   * @return {@code true} if libraries <em>appear</em> as if they could work (will do everything
   * in power to make them do so if asked to).
   */
  public abstract boolean isUsable();


  /** The handler to work with the user if data is needed. */
  protected CallbackHandler handler = null;


  /**
   * Specify a new handler used to acquire new user data when needed.  Note that handlers differ on
   * whether they cache responses or they ask the user repeatedly.
   * @param newHandler a new instance.  If null then callbacks will only be logged as unhandled.
   * @return previous handler.
   */
  public CallbackHandler setCallbackHandler(CallbackHandler newHandler) {
    CallbackHandler prev = handler;
    handler = newHandler;
    return prev;
  }


  @Override
  public void handle(Callback[] callbacks) {
    // With no handler, callbacks are logged and dropped; the caller gets no exception.
    if (handler == null) {
      LOGGER.error("No handlers are available");
    } else try {
      handler.handle(callbacks);
    } catch (Exception xx) {
      // Handler failures are logged rather than propagated to the library that asked for the data.
      LOGGER.warn("SmartCard callback exception", xx);
    }
  }


  /**
   * Return {@code true} if the {@code SmartCard} library has found a card reader.
   * @return {@code true} if "Card in reader" seems to be detected.
   * This value may change if a card is inserted or removed.  Will be false if the SmartCard library
   * is not operational.
   */
  public abstract boolean isCardAvailable();

} // end of class
