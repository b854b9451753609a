/*
 * Renders a DOT block: "subgraph id { ... }", or an anonymous "{ ... }" when the id is empty.
 * Inside come its attributes as key=value lines, then the full text of each node connected to it.
 */
package zentaren.application;

import java.util.Formatter;
import java.util.Iterator;

public class DotSubGraph extends DotNodeT<DotAttrNode> {
    private DotSubGraph() {
	super("");
    }

    public DotSubGraph(String id) {
	super(id);
    }

    public String toString() {
	Formatter f = new Formatter();

	try {
	    if(this.id().equals("")) {
		f.format("{\n");
	    }
	    else {
		f.format("subgraph %s {\n", this.id());
	    }
	    for(Iterator<String> it = this.attr().iterator(); it.hasNext(); ) {
		String key = it.next();
		f.format("%s=%s;\n", key, this.attr(key));
	    }
	    f.format("\n");
	    
	    // Members appear in the order of the HashSet returned by connect(), so their output order
	    // is not fixed.
	    for(DotAttrNode node: this.connect()){
		f.format("%s", node);
	    }
	    
	    f.format("}\n");
	    
	    return f.toString();
	}
	finally {
	    f.close();
	}
    }
}
