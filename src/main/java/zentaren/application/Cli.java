/*
 * Static helpers for the command line: a text dump of a CGRA, splitting of a classpath string, a
 * DOT rendering of data graphs, a schedule listing and two hash-combining functions. The private
 * constructor keeps the class from being instantiated.
 */
package zentaren.application;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import zentaren.synth.model.DataGraph;
import zentaren.synth.model.I;
import zentaren.synth.model.LoopGraph;
import zentaren.synth.res.CGRA;
import zentaren.synth.res.Operator;
import zentaren.synth.res.PE;
import zentaren.synth.res.Port;
import zentaren.synth.scheduler.Schedule;

public class Cli {
    /**
     * Width of the dashed rule under the CGRA id.
     */
    private static final int COL = 80;
   private Cli(){ }

    public static String print_cgra(CGRA c) { 
	Formatter f = new Formatter();
	try {
	    f.format("%s\n", c.id());
	    for(int i = 0; i < COL; i++) {				
		f.format("-");
	    }
	    f.format("\n");

	    // Lists the CGRA-wide operations, then for each instruction the PEs that support it, then
	    // a per-PE section.
	    f.format("Supported OPs: ");
	    for(String ot: c.get_ops()) {
		f.format("%s ", ot);
	    }

	    f.format("\nSupported Instructions:\n");
	    for(I i: c.get_is()){
		f.format("%s\n", i);
		for(PE p : c.get_pe_i(i)){
		    f.format("  %s\n", p.id);}
	    }
	    f.format("\n\n");
		 
	    f.format("Processing elements\n");
	    for(PE pe: c.get_pes()) {
		f.format("PE %s\n", pe.id);

		f.format("Supported Instructions:\n");
		for(I i: pe.get_is()){  //Replace with PE isa 
		    f.format("%s\n",i);
		    
		    for(Operator ot: pe.get_ops_i(i)) {
			f.format("  %s\n", ot.id);
		    }
		}		
		
		for(Operator op: pe.get_ops()) {	
		    // An operator's implementation docstring is printed only when it is non-empty.
		    if(!(op.i().docstr).equals("")) {
		    	f.format("Implementation of %s used:\n%s\n", op.i().id, op.i().docstr);
		    }
		    for(Port p: op.get_ports()) {
			f.format("Port %s (%s)\nWidth = %s\n", p.id, p.direction, p.width);	
		    }		    
		    f.format("\n");
		}
	    }
	    // The text is taken before the finally block closes the Formatter.
	    return f.toString(); 
	}
	finally {
	    f.close();
	}
    }

    public static List<String> parse_cp(String cp) {
	ArrayList<String> classpaths = new ArrayList<String>();
	// extract classpaths
	String pathSeparator = ":";
	// Splits on a fixed ":" and ignores empty segments; with separator "/", "a:b/" gives ["a/",
	// "b/"].
	StringTokenizer st = new StringTokenizer(cp, pathSeparator);
	while (st.hasMoreTokens()) {
	    String path = st.nextToken();
	    if (!path.endsWith(System.getProperty("file.separator"))) {
		path = path + System.getProperty("file.separator");
	    }
	    classpaths.add(path);
	}
	return classpaths;
    }

    public static String print_dgraphs(HashMap<LoopGraph.Loop, DataGraph> graphs) {
        // Edges from every data graph are hung under one root node, so all loops render in a
        // single DOT graph.
        DotGraph g = new DotGraph("datagraph");
        for (DataGraph dg : graphs.values()) {
            g.connect(dg.get_graph());
        }
        return g.toString();
    }

    public static String print_schedules(HashMap<LoopGraph.Loop, Schedule> scheds) {
	Formatter f = new Formatter();

	try {
	    int n = 0;
	    f.format("input ../schedule;\n"); //FIXME: Hardcoded filename
	    for(Schedule s: scheds.values()) {
		// The counter also advances for null schedules, so each schedule is numbered by its
		// position in the map's iteration order.
		n++;
		if(s != null) {
		    f.format("%s", s.print_schedule(n));
		}	     
    	    }

	    f.format("end");

	    return f.toString();
	}
	finally {
	    f.close();
	}
    }


    public static int hashCode(int v1, int v2) {
	// Combines v1, shifted left by five with its top five bits moved down, and v2 by XOR; for v1 =
	// 1 and v2 = 2 this gives 32 ^ 2 = 34.
	return (v1<<5) ^ ((v1&0xf8000000)>>27) ^ v2;
    }

    public static int hashCode(long v1, long v2) {
	long vv = (v1<<5) ^ ((v1&0xf800000000000000L)>>61) ^ v2;
	// Folds the 64-bit mix into an int by XORing its upper and lower halves; for v1 = 1 and v2 =
	// 2, vv is 34 and the result is 34.
	return ((int)(vv>>32)) ^ ((int)(vv&0xffffffffL));
    }
}
