package zentaren.components;

/**
 * Constructs a parallel bus
 */
public class ParallelBus extends SimpleBus {
  
  /**
   * Every parallel bus gets this chip size. Only the width comes from the caller.
   */
  static final int STANDARD_PARALLELBUS_CHIPSIZE = 32;

  /**
   * The len of the bus must be specified by the constructor.
   * 
   * @param busWidth width of the bus
   */
  public ParallelBus(int busWidth) {
    super(busWidth, STANDARD_PARALLELBUS_CHIPSIZE, "parallelbus");
  }

}
