package mivelia.util;

/**
 * Smart card implementation that does nothing and reports smart cards as unavailable.
 */
class SmartCardStub extends SmartCard {


  /**
   * Construct.
   */
  public SmartCardStub() {
  }

  /**
   * Does nothing, returning false.
   */
  @Override
  public boolean saveConfig() {
    // There is no configuration to write, so saving always reports failure.
    return false;
  }

  /**
   * Does nothing, returning false.
   */
  @Override
  public boolean isUsable() {
    // Always false, so callers treat the smart card subsystem as unavailable.
    return false;
  }

  @Override
  public boolean isCardAvailable() {
    return false;
  }

} // end of class
