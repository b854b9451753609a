/*
 * Holds a Synthetic attribute, which has no body, so only its name and length are kept.
 */
package zentaren.java;

public class SyntheticAttribute extends Attribute 
{
	public SyntheticAttribute(String sAttributeName, long lAttributeLength)
	{
		this.sAttributeName = sAttributeName;
		this.lAttributeLength = lAttributeLength;
	}
}
