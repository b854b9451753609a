package zentaren.java;

/**
 * One line table entry: the code offset where a source line starts, and that line number.
 */
public class LineNumberInfo 
{
	int iStartPC;
	int iLineNumber;
	
	public LineNumberInfo(int iStartPC, int iLineNumber)
	{
		this.iStartPC = iStartPC;
		this.iLineNumber = iLineNumber;
	}
	/**
	 * @return Returns the iLineNumber.
	 */
	public int getILineNumber() {
		return iLineNumber;
	}
	/**
	 * @return Returns the iStartPC.
	 */
	public int getIStartPC() {
		return iStartPC;
	}
}
