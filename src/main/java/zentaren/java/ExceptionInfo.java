/*
 * One entry of a Code attribute's exception table: the bytecode range it covers, where its handler
 * starts, and the catch type as a constant pool index, where 0 means any exception per the JVM
 * specification.
 */
package zentaren.java;

public class ExceptionInfo {

	int iStartPC;
	int iEndPC;
	int iHandlerPC;
	int iCatchType;
	
	public ExceptionInfo(int iStartPC, int iEndPC, int iHandlerPC,	int iCatchType) {
		this.iStartPC = iStartPC;
		this.iEndPC = iEndPC;
		this.iHandlerPC = iHandlerPC;
		this.iCatchType = iCatchType;
	}
	
	public int getICatchType() {
		return iCatchType;
	}	
	
	public int getIEndPC() {
		return iEndPC;
	}
	
	public int getIHandlerPC() {
		return iHandlerPC;
	}
	
	public int getIStartPC() {
		return iStartPC;
	}
	
}
