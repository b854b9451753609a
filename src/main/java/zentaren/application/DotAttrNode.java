/*
 * Holds a required node id and its attributes, and renders them as one dot statement line such as
 * n1 [shape="box", label="x"];. Attributes keep the order in which their keys were first set;
 * setting a key again replaces its value in place.
 */
package zentaren.application;

import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A node of a dot graph with its attributes.
 */
public abstract class DotAttrNode {
    private String id;
    private Map<String, String> attrs;

    public DotAttrNode(String id) throws IllegalArgumentException {
	if (id == null) {
	    throw new IllegalArgumentException("Node id must not be NULL");
	}
	this.id = id;
	attrs = new LinkedHashMap<String, String>();
    }

    public String id() {
	return id;
    }

    public void attr(String key, String value) {
	attrs.put(key, value);
    }

    public String attr(String key) {
	return attrs.get(key);
    }

    public Set<String> attr() {
	return attrs.keySet();
    }

    public String toString() {
	Formatter f = new Formatter();

	try {
	    f.format("%s", id);
	    if (!attrs.isEmpty()) {
		// The first pair opens the bracket and later pairs are joined by ", "; a node without
		// attributes renders as just "n1;" and a newline.
		String sep = " [";
		for (Map.Entry<String, String> a: attrs.entrySet()) {
		    f.format("%s%s=\"%s\"", sep, a.getKey(), a.getValue());
		    sep = ", ";
		}
		f.format("]");
	    }
	    f.format(";\n");
	    return f.toString();
	}
	finally {
	    f.close();
	}
    }
}
