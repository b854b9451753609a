package zentaren.synth;

import zentaren.application.Cli;
import zentaren.synth.model.datum.Datum;

/**
 * Wrapper to track both vertex and attribute, used as value in DataEdge object
 * 
 */
public class DEdge {
	
	/**
	 * Constructor
	 * @param s sink
	 * @param a attribute
	 */
	public DEdge(Datum s, Integer a) {
		sink = s;
		attr = a;
	}
	
	/**
	 * Gets equality according to vertex id and attribute
	 * @param o Other vertex (Param required since equals interface)
	 * @return true if ids and attributes are equal, false otherwise
	 */
	@Override
	public boolean equals(Object o) {
		// A null argument gives false; a non-DEdge argument throws ClassCastException.
		DEdge e = (DEdge) o;
		if (e != null && e.sink.equals(sink) && e.attr.equals(attr)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Gets a hashcode combining sink and attribute hashcodes
	 * @return Combination of vertex id and attribute hashcode
	 */
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal edges hash alike.
		return Cli.hashCode(sink.hashCode(), attr.hashCode());
	}
	
	/**
	 * Vertex id
	 */
	public final Datum sink;
	
	/**
	 * Attribute (probably operand position)
	 */
	public final Integer attr;
}
