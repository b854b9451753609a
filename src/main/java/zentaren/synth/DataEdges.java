package zentaren.synth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import zentaren.synth.model.datum.Datum;

/**
 * Special multimap table for containing Hashtables of directed edges from a (source) vertex to a set of directed edges, where a directed edge has an id (sink) and an attribute, typically the operand position.
 *
 */
public class DataEdges extends HashMap<Datum, Set<DEdge>> {
	
	private static final long serialVersionUID = -1615418192481865806L;

	/**
	 * Adds a new edge to the vertex mapping, or does nothing if it already exists.
	 * @param key source vertex id
	 * @param value sink vertex id
	 * @param attr attribute
	 * @return Set of sink vertexes
	 * @throws IllegalArgumentException when attribute is null
	 */
	public Set<DEdge> put(Datum key, Datum value, Integer attr) throws IllegalArgumentException {
		// A new set is stored only once an edge is actually added.
		Set<DEdge> s = super.get(key);
		if(s == null) {
			s = new HashSet<DEdge>();
		}
		// A null attribute throws before the map changes.
		if(attr == null) {
			throw new IllegalArgumentException("Null argument for attribute not allowed.");
		}
		DEdge e = new DEdge(value, attr);
		// Edges are distinct by sink and attribute, so one sink can appear once per operand
		// position.
		if(s.contains(e)) return s; // If already contains, just return set
		s.add(e);
		super.put(key, s);
		return s;
	}
	
	/**
	 * Gets a map of all edges from key
	 * @param key Key of source
	 * @return null if no edges or set of all edges otherwise
	 */
	public Set<DEdge> get(Datum key) {
		if(containsKey(key)) {
			return super.get(key);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the attribute of a given edge
	 * @param key Source of edge
	 * @param value Sink of edge
	 * @return null if edge doesn't exist, or references attribute
	 */
	public Integer get(Datum key, Datum value) {
		// When a sink appears with several attributes, the one returned follows HashSet iteration
		// order.
		if(!containsKey(key)) {
			return null;
		}
		Set<DEdge> list = super.get(key);
		for(DEdge e:list) {
			if(e.sink.equals(value)) {
				return e.attr;
			}
		}
		return null;
	}

	/**
	 * Removes a ordered pair of (key, value), does nothing if doesn't exist
	 * @param key Source of edge
	 * @param value Sink of the edge
	 */
	public void remove(Datum key, Datum value) {
		Set<DEdge> s = super.get(key);
		if(s == null) {
			return;
		}
		Iterator<DEdge> it = s.iterator();
		while(it.hasNext()) {
			DEdge ss = it.next();
			// Removes every edge to this sink, whatever its attribute.
			if(ss.sink.equals(value)) {
				it.remove();
			}
		}
		// An emptied key is dropped, so get returns null rather than an empty set.
		if(s.isEmpty()) super.remove(key);
	}
	
}
