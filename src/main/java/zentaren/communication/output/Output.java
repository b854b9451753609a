/*
 * Reports simulated runtime errors on the stdio facility from IOManager, then ends the whole
 * program with exit code 1 for an out-of-range array address, 2 for a missing array reference and
 * 3 for an unknown synthesized unit id.
 */
package zentaren.communication.output;

import zentaren.application.IOFacility;
import zentaren.application.IOManager;

public class Output
{
	public static void newArrayIndexOutOfBoundsException(int base, int length, int offset, String classname, String methodname)
	{
		IOFacility iof = IOManager.get().getf("stdio");
		iof.println("ArrayIndexOutOfBoundsException");
		iof.println("Class: "+classname);
		iof.println("Method: "+methodname);
		iof.println("at baseaddress: "+base);
		// The valid range is printed as 0 to length-1, so with length 4 it reads (address 0 - 3).
		iof.println("address "+offset+" does not belong to array of size "+length+" (address 0 - "+(length-1)+")");
		System.exit(1);
	}
	
	public static void newNullPointerException(int base, int type, String classname, String methodname)
	{
		IOFacility iof = IOManager.get().getf("stdio");
		iof.println("NullPointerException");
		iof.println("Class: "+classname);
		iof.println("Method: "+methodname);
		iof.println("at baseaddress: "+base);
		// Only type 0 gets this detail line; any other type prints just the header lines.
		if(type==0) iof.println("entry "+base+" does not contain reference to array");
		System.exit(2);
	}
	
	public static void newNoTokenDataForThisSynthesizedFunctionalUnitException(int id)
	{
		IOFacility iof = IOManager.get().getf("stdio");
		iof.println("No such synthesized functional unit");
		iof.println("id: "+id);
		System.exit(3);
	}
}
