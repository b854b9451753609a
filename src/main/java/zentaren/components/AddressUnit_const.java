package zentaren.components;

/**
 * constants used in address units
 */
public interface AddressUnit_const
{
	// ********************************************************************* constants
	/**
	 * constants concerning operations
	 */
	public final static int BUFFER = 0;
}
