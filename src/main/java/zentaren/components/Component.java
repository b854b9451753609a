package zentaren.components;

/** Component
 * This is the Interface specifying functions a component
 * must implement.
 */
public interface Component
{
	/** getName
	 * returns the name of this component.
	 * @return	this Component's name
	 */
	public String getName();
	
	/** getID
	 * returns this components ID-Number.
	 * @return	this Component's ID-Number
	 */
	public int getID();
	
	/** getChipSize
	 * returns this Component's associated Chip's Size.
	 * @return	this Component's Chip's size
	 */
	public int getChipSize();
}
