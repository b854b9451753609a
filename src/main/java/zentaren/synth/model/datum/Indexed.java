/*
 * Implemented by datums whose access is addressed through another index datum.
 */
package zentaren.synth.model.datum;

public interface Indexed
{
	public Datum index();
}
