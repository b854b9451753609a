/*
 * Signals that a component or a bus link does not fit the remaining chip budget. Its message names
 * the component with its ID and size, along with the remaining budget when one was given.
 */
package zentaren.communication;

import zentaren.components.Component;

public class ChipSizeToSmallException extends Exception{

	private static final long serialVersionUID = -4098631784307611207L;
	
	/**
	 * Null when built with the no-argument constructor; chipSize stays 0 unless the two-argument
	 * constructor supplies the remaining budget.
	 */
	Component component;
	int chipSize;
	
	public ChipSizeToSmallException(){

	}

	public ChipSizeToSmallException( Component component){
		this.component = component;
	}

	public ChipSizeToSmallException( int chipSize, Component component){
		this.chipSize = chipSize;
		this.component = component;
	}

	@Override
	public String toString(){

		// thrown without a component when a bus connection does not fit
		if( component == null)
			return "Allocator could not allocate new Component\n";

		return  ""
				+ "Allocator could not allocate new Component: "
				+ component.getName()
				+"(id:" + component.getID()+")\n"
				+"Required chipSize: " 
				+ component.getChipSize()
				+ "\n"
				+ "Remaining chipSize: "
				+ chipSize
				+ "\n";
	}

}
