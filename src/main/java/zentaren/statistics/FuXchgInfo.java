package zentaren.statistics;

import zentaren.components.FunctionalUnit;

/** Calss that represents the result of a calculation of the costs and gains when exchanging a FU. */
public class FuXchgInfo
{
	/** One FU which should be substituted by another FU. */
	FunctionalUnit oldFU;
	/** The FU that should replace the other FU. */
	FunctionalUnit newFU;
	
	/** The gain in chipsize when exchanging the FUs.
	 *  The 'gain' actually is a loss in chipsize.
	 */
	int chipsize;
	
	/** Constructs a new FuXchgInfo and calculates the chipsize.
	 *
	 * \param oldFU is the old FU
	 * \param newFU is the new FU
	 */
	public FuXchgInfo(FunctionalUnit oldFU, FunctionalUnit newFU)
	{
		this.oldFU = oldFU;
		this.newFU = newFU;
		// This is positive when the new FU is larger and negative when it is smaller. Example: old
		// 40 and new 55 give 15.
		this.chipsize = newFU.getChipSize()-oldFU.getChipSize();
	}
	
	/* Trivial getters. */
	
	public FunctionalUnit getOldFU()
	{ return oldFU; }
	
	public FunctionalUnit getNewFU()
	{ return newFU; }
	
	public int getChipsize()
	{ return chipsize; }
}
