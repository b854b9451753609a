/*
 * Renders a CGRA schedule as an Encapsulated PostScript diagram, with one column per PE, one row
 * band per timestep and extra rows for muxes. generateGraph runs a fixed sequence. findMuxes
 * collects muxes and their nesting depth, and mapMuxesAndTimesteps turns timesteps and muxes into
 * row indices. calculatePortGraphPos then places every port source and sink and assigns via and
 * control channels, and writeHeader and writeGraph emit the file. Each step reads maps and arrays
 * that an earlier step filled in and that are never reset, so the steps must run in that order and
 * only once per instance.
 */
package zentaren.synth;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.java.Method;
import zentaren.synth.hw.CGRA;
import zentaren.synth.hw.CPort;
import zentaren.synth.hw.ConstPort;
import zentaren.synth.hw.Mem;
import zentaren.synth.hw.MemPort;
import zentaren.synth.hw.Mux;
import zentaren.synth.hw.OMemPort;
import zentaren.synth.hw.PE;
import zentaren.synth.model.I;
import zentaren.synth.model.datum.Datum;
import zentaren.synth.model.instruction.Instruction;

public class ConfigGraphGen {

	// Spacing parameters
	// All height in points
	private static final int H_COL_DESC = 30; 	// Column descriptions
	/**
	 * One row band is H_PORT + H_VIA + H_OP = 70 points tall. One column is W_OP wide, plus W_PIPE
	 * for each via channel to its right.
	 */
	private static final int W_ROW_DESC = 60; 	// Row descriptions
	private static final int H_OP = 30; 		// Operations
	private static final int H_CTRL = 5; 		// Control lines
	private static final int H_VIA = 20; 		// Via lines
	private static final int H_PORT =20;		// Port sinks
	private static final int W_OP = 110; 		// Operations
	private static final int W_PIPE = 10; 		// Pipes
	private static final int W_CPIPE = 10; 		// Control pipes
	
	// Template macros
	private static final String TEMPL_HEADER =	"\n";
	/**
	 * printf turns each %%%% into %%, which gives the document-structuring comment lines; the four
	 * %d take the bounding box computed at the end of writeGraph.
	 */
	private static final String TEMPL_FOOTER = 	"showpage\n" +
									"%%%%Trailer\n" +
									"%%%%Pages: 1\n" +
									"%%%%BoundingBox: %d %d %d %d\n" +
									"%%%%EOF";
	
	/**
	 * Drawing position of one port source or sink. The via fields are set for a source with a sink
	 * more than one row below it, the ctrl fields for a port that has a control input, and the
	 * ctrlFeed fields for a source that drives such an input.
	 */
	public class GraphPos	{
		public int row;
		public int col;
		public float port; // Relative horizontal position within the operation, 0.5 for sources
		public boolean useViaChannel;
		public int viaColumn;
		public int viaPosition;// Position in column
		public Interval viaInterval;
		public boolean useCtrl;
		public int ctrlPathId;//position in row
		public int ctrlPathRowPos;
		public boolean useCtrlFeed;
		public int ctrlFeedPathId;//position in row
		public int ctrlFeedPathRowPos;
		public Interval ctrlPathInterval;
	}
	/**
	 * Placement of one mux, where -1 means unset. While findMuxes runs, a negative row encodes
	 * nesting depth rather than a real row.
	 */
	public class MuxPos {
		public int timestep = -1;
		public int row = -1;
		public int column = -1;
	}
	
	private CGRA cgra = null;
	private Method method = null; // For output file name
	private Integer start = null; // For output file name
	private Integer stop = null; // For output file name
	private IOManager iom = IOManager.get();
	private IOFacility dbg = IOManager.stddbg();
	/**
	 * Output for the EPS file, bound in generateGraph and released in its finally block.
	 */
	private IOFacility cgraph_iof = null;

	
	// Support variables
	private int peCount = -1; // number of columns
	/**
	 * Column index of each PE, following the iteration order of cgra.getPEs().
	 */
	private Map<PE,Integer> peToColumn = new HashMap<PE,Integer>();
	private int[] timestepToRow = null; // Mapping of timesteps to row index
	private Map<Mux, MuxPos> muxpos = new HashMap<Mux, MuxPos>();
	int rowCount = -1; // number of rows of operations
	/**
	 * Each port drawn as an output of a PE or a mux, keyed by that port; finding the same port
	 * twice aborts the graph.
	 */
	Map<CPort, GraphPos> portSources = new HashMap<CPort, GraphPos>();
	/**
	 * Every input that reads a port, keyed by the port being read; a key need not have an entry in
	 * portSources.
	 */
	Map<CPort, List<GraphPos>> portSinks = new HashMap<CPort, List<GraphPos>>();
	/**
	 * Indexed by column; counts the via channels drawn to the right of that column's operations.
	 */
	int[] viaChannels = null; // number of via channels in each column
	/**
	 * Vertical control pipes in the left margin, one per source that feeds at least one control
	 * input.
	 */
	int ctrlChannels = 0; // Number of control pipe channels
	/**
	 * Per row, the number of horizontal control lanes already claimed below the operation boxes.
	 */
	int[] ctrlChannelsInRow = null; // Number of control feed channels in a row
	
	/**
	 * Constructor for config graph generator
	 * @param cgra			CGRA graph object
	 * @param method		Method object being graphed
	 * @param start			Initial timestep for generating graph
	 * @param stop			Last timestep for generating graph
	 */
	public ConfigGraphGen(CGRA cgra, Method method, Integer start, Integer stop) {
		this.cgra = cgra;
		this.method = method;
		this.start = start;
		this.stop = stop;
	}
	
	/**
	 * Copies cgraph.ps from the working directory into the output unchanged. Names called later,
	 * such as portSource or mux, are not PostScript operators, so they must be defined by this
	 * text.
	 */
	private void writeHeader() throws IOException {
		BufferedReader br = new BufferedReader(new FileReader("cgraph.ps"));
		for(String line = br.readLine(); line != null; line=br.readLine()) {
			cgraph_iof.printf("%s\n", line);
		}
		br.close();
		cgraph_iof.printf("\n");
	}
	
	/**
	 * Finds muxes, passes 1 and 2
	 */
	private void findMuxes() {
		// Find all muxes attached to ports
		for(PE pe: cgra.getPEs()) {
			// Pass 1 records every mux that directly feeds a PE input, at the earliest stage it is
			// read and with that PE's column. A later PE that reads it at the same stage keeps the
			// earlier column.
			for(int stage = 0; stage < cgra.getStateCount(); stage++) {
				HashMap<Integer, CPort> inputs = pe.inputs(stage);
				if(inputs == null) {
					continue;
				}
				for(CPort in: inputs.values()) {
					if(!(in instanceof Mux))
						continue;
					MuxPos mp = new MuxPos();
					// Integer.MAX_VALUE lets any stage win for a mux seen for the first time; its
					// row stays -1.
					int curPos = muxpos.containsKey(in)? muxpos.get(in).timestep : Integer.MAX_VALUE;
					mp.timestep = Math.min(curPos, stage);
					if(stage < curPos) {
						mp.column = peToColumn.get(pe);
					} else {
						mp.column = muxpos.get(in).column;
					}
					muxpos.put((Mux) in, mp);
				}
			}
		}
		// Find all muxes attached to muxes
		boolean newMuxFound = true;
		// Pass 2 repeatedly scans for a mux that is reached through the left, right or control
		// port of a known mux but is not yet recorded. The new mux is added only after the scan
		// breaks, because putting into muxpos while iterating its keySet would invalidate the
		// iterator.
		while(newMuxFound) {
			int timestep = 0;
			int rowForNewMux = 0;
			newMuxFound = false;
			CPort in = null;
			for(Mux mux: muxpos.keySet()) {
				timestep = muxpos.get(mux).timestep;
				// A fed mux sits one depth below the mux it feeds and takes that mux's timestep.
				// For example, a mux feeding a pass-1 mux (row -1) gets -2, and a mux feeding that
				// one gets -3.
				rowForNewMux = muxpos.get(mux).row-1;
				in = mux.getLport();
				if(in instanceof Mux && !muxpos.keySet().contains((Mux) in)) {
					newMuxFound = true;
					break;
				}
				in = mux.getRport();
				if(in instanceof Mux && !muxpos.keySet().contains((Mux) in)) {
					newMuxFound = true;
					break;
				}
				in = mux.getControl();
				if(in instanceof Mux && !muxpos.keySet().contains((Mux) in)) {
					newMuxFound = true;
					break;
				}
			}
			
			if(newMuxFound) {
				Mux add =(Mux) in;
				MuxPos mp = new MuxPos();
				mp.timestep = timestep;
				mp.row=rowForNewMux;
				// Column 0 is only a preference; mapMuxesAndTimesteps moves the mux if that column
				// is taken.
				mp.column = 0;
				muxpos.put(add, mp);
			}
		}
	}
	
	/**
	 * Calculates row of each timestep, places muxes
	 */
	private void mapMuxesAndTimesteps() {
		// rowOffset counts the rows inserted so far, so a timestep's row is st + rowOffset.
		// Starting it at 1 leaves row 0 unassigned.
		timestepToRow = new int[cgra.getStateCount()];
		int rowOffset = 1; // Takes care of room for mux
		for(int st = 0; st < cgra.getStateCount(); st++) {
			//Find muxes
			Map<Integer,Mux> placedMuxes = new HashMap<Integer,Mux>(); // Placed muxes, column->mux
			int colsUsed = 0;
			boolean muxFound = false;
			// a mux feeding another has a lower row: the deepest first, each depth in rows of its own
			List<Mux> muxes = new ArrayList<Mux>(muxpos.keySet());
			// Ascending order of negative depth puts -3 before -2 before -1.
			muxes.sort((a, b) -> muxpos.get(a).row - muxpos.get(b).row);
			int depth = 0;
			for(Mux mux: muxes) {
				MuxPos mp = muxpos.get(mux);
				//If in current timestep and not already in a row
				if(mp.timestep != st || mp.row >= 0) continue;
				// A change of depth after at least one placement opens a new row, so muxes of
				// different depths never share a row. Muxes that already have a row of 0 or more
				// were skipped above, so no mux is placed twice.
				if(muxFound && mp.row != depth && colsUsed > 0) {
					rowOffset++;
					colsUsed = 0;
					placedMuxes.clear();
				}
				depth = mp.row;
				muxFound = true;
				int colToPutMux = mp.column;
				// Make sure no mux is placed on top of another
				if(placedMuxes.containsKey(colToPutMux)) {
					if(colToPutMux != 0) {
						for(colToPutMux = mp.column-1;
								colToPutMux >= 0 && placedMuxes.containsKey(colToPutMux);
								colToPutMux--);
					}
					if(placedMuxes.containsKey(colToPutMux)) {
						for(colToPutMux = mp.column+1;
								colToPutMux < peCount && placedMuxes.containsKey(colToPutMux);
								colToPutMux++);
					}
				}
				placedMuxes.put(colToPutMux, mux);
				mp.column = colToPutMux;
				mp.row = st + rowOffset;
				colsUsed++;
				//Need new row
				if(colsUsed >= peCount) {
					rowOffset++;
					colsUsed = 0;
					placedMuxes.clear();
				}
			}
			// One more row puts the timestep's operations below its muxes. For example, a
			// timestep-0 mux lands in row 1 and step 0 in row 2; with no other muxes, step 1 is
			// row 3.
			if(muxFound) {
				rowOffset++;
			}
			timestepToRow[st] = st + rowOffset;
		}
	}
	
	/**
	 * Helper function to add a port source
	 * @param row
	 * @param col
	 * @param source
	 */
	private void addPortSource(int row, int col, CPort source) {
		// A source leaves from the middle of its box, at port 0.5.
		GraphPos pos = new GraphPos();
		pos.row = row;
		pos.col = col;
		pos.port = 0.5f;
		portSources.put(source, pos);
		// Handle control line(s)
		CPort ctrl = null;
		// Only memory ports and muxes carry a control input; such a port is both a source and a
		// control sink.
		if(source instanceof MemPort) ctrl = ((MemPort) source).getControl();
		if(source instanceof OMemPort) ctrl = ((OMemPort) source).getControl();
		if(source instanceof Mux) ctrl = ((Mux) source).getControl();
		if(ctrl == null) return;
		GraphPos ctrlSrc = portSources.get(ctrl);
		// Claims the next control lane in this row for the line into the control input.
		pos.ctrlPathId = ctrlChannelsInRow[pos.row]++;
		pos.useCtrl = true;
		// If the control's own source is already placed, it gets a feed once: a lane in its row, a
		// margin pipe and an interval that grows to every row it must reach. If it is not placed
		// yet, which depends on the order sources are added, the sink keeps pipe index -1.
		if(ctrlSrc != null) {
			if(!ctrlSrc.useCtrlFeed) {
				ctrlSrc.ctrlFeedPathId = ctrlChannelsInRow[ctrlSrc.row]++;
				ctrlSrc.useCtrlFeed = true;
				ctrlSrc.ctrlFeedPathRowPos = ctrlChannels++;
				ctrlSrc.ctrlPathInterval = new Interval(ctrlSrc.row, ctrlSrc.row);
			}
			pos.ctrlPathRowPos = ctrlSrc.ctrlFeedPathRowPos;
			ctrlSrc.ctrlPathInterval = ctrlSrc.ctrlPathInterval.enclosing(new Interval(pos.row,pos.row)); 
		} else {
			pos.ctrlPathRowPos = -1;
		}
	}
	
	/**
	 * Finds graph positions for all sources and sinks
	 * @throws ConfigGraphException 
	 */
	private void calculatePortGraphPos() throws ConfigGraphException {
		// rowCount must already be set for these per-row lane counters.
		ctrlChannelsInRow = new int[rowCount];
		Arrays.fill(ctrlChannelsInRow, 0);
		// Finds PE outputs and inputs
		for(int st = 0; st < cgra.getStateCount(); st++) {
			for(PE pe: cgra.getPEs()) {
				CPort out = pe.output(st);
				if(out != null) {
					// A port may be the output of only one PE at one step.
					if(portSources.containsKey(out)) 
						throw new ConfigGraphException(String.format("Error generating cgraph\nportsource already exists %d\n", out.instanceId));
					addPortSource(timestepToRow[st], peToColumn.get(pe), out);
				}
				
				HashMap<Integer,CPort> inputs = pe.inputs(st);
				if(inputs == null) continue; // Null if no functional unit in PE at this time
				// Inputs are spread evenly across the top of the box in values() order. Two inputs
				// sit at 1/3 and 2/3 of the width; three sit at 1/4, 1/2 and 3/4.
				CPort[] ins = inputs.values().toArray(new CPort[0]);
				for(int i = 0; i < ins.length; i++) {
					CPort in = ins[i];
					GraphPos pos = new GraphPos();
					pos.row = timestepToRow[st];
					pos.col = peToColumn.get(pe);
					pos.port = ((float) (i+1))/((float) (ins.length+1));
					List<GraphPos> l = portSinks.get(in);
					if(l == null) {
						l = new ArrayList<GraphPos>();
						portSinks.put(in, l);
					}
					l.add(pos);
				}
			}
		}
		// Find mux inputs and outputs
		for(Mux mux:muxpos.keySet()) {
			// Only the left and right ports become mux sinks, at 1/3 and 2/3 of the width; the
			// control input is drawn through addPortSource's control lanes instead.
			for(int i = 0; i < 2; i++) {
				CPort in = (i == 0)? mux.getLport() : mux.getRport();
				GraphPos pos = new GraphPos();
				pos.row = muxpos.get(mux).row;
				pos.col = muxpos.get(mux).column;
				pos.port = (((float) (i+1))/((float) (3)));
				List<GraphPos> l = portSinks.get(in);
				if(l == null) {
					l = new ArrayList<GraphPos>();
					portSinks.put(in, l);
				}
				l.add(pos);
			}
			// Muxes are added after all PE outputs. A control fed by a PE output is therefore
			// already placed, while one fed by another mux may not be.
			if(portSources.containsKey(mux)) throw new ConfigGraphException(String.format("Error generating cgraph\nMux already exists as source %d", mux.instanceId));
			addPortSource(muxpos.get(mux).row, muxpos.get(mux).column, mux);
		}
		
		// Populate pipes and viachannels
		for(CPort source: portSources.keySet()) {
			GraphPos pos = portSources.get(source);
			// The active interval starts at the source's own row and is widened to the row just
			// above each sink.
			Interval active = new Interval(pos.row,pos.row);
			int nsink = 0;
			float avgsinkpos = 0;
			if(portSinks.get(source) == null) {
				continue;
			}
			for(GraphPos sink:portSinks.get(source)) {
				// Every sink must lie strictly below its source.
				if(sink.row <= pos.row)
					throw new ConfigGraphException("Looping connection, should not occur in current scheduling");
				if(!active.contains(sink.row-1)) {
					active = active.enclosing(new Interval(sink.row-1,sink.row-1));
				}
				avgsinkpos += sink.col;
				nsink++;
			}
			avgsinkpos = (nsink == 0)? 0.0f : avgsinkpos/nsink;
			// A sink two or more rows down widens the interval, and the source then gets a via
			// channel near the average sink column. For example, sinks in columns 1 and 2 average
			// 1.5, and round(1.0) gives column 1, so the channel runs right of column 1. The
			// result is clamped to 0..peCount-1.
			if(active.length() > 0) {
				pos.viaColumn = Math.round(avgsinkpos-0.5f);
				pos.viaColumn = (pos.viaColumn < 0)? 0 : ((pos.viaColumn > peCount - 1)? peCount-1 : pos.viaColumn);
				// viaPosition is the slot within that column's gap; the same counter widens the
				// gap in writeGraph.
				pos.viaPosition = viaChannels[pos.viaColumn]++;
				pos.viaInterval = active;
				pos.useViaChannel = true;
			}
		}
	}
	
	/**
	 * Generates the graph
	 * @throws ConfigGraphException When internal consistency of graph is violated
	 * @throws ArrayIndexOutOfBoundsException 
	 */
	private void writeGraph() throws ConfigGraphException, ArrayIndexOutOfBoundsException {
		// PostScript y grows upward, so the last row sits at y 0 and each row above adds 70
		// points; with three rows the bases are 140, 70 and 0.
		int[] psRowPos = new int[rowCount];
		int[] psColPos = new int[peCount];
		// Absolute positions, {x,y} coordinate order
		
		psRowPos[rowCount-1] = 0;
		for(int i = rowCount-2; i>= 0; i--) {
			psRowPos[i] = psRowPos[i+1] 
								+ H_OP + H_VIA + H_PORT;
		}
		
		// Columns start after the row labels and the control pipes. Each next column adds 110
		// points plus 10 per via channel of the previous column. For example, 2 pipes put column 0
		// at 80, and one via channel there puts column 1 at 200.
		psColPos[0] = W_ROW_DESC + ctrlChannels*W_CPIPE;
		for(int i = 1; i < peCount; i++) {
			psColPos[i] = psColPos[i-1]+ W_OP + viaChannels[i-1]*W_PIPE;
		}
		// Within a band, base + H_PORT is the port and lane level, base + H_PORT + H_VIA is the
		// bottom of an operation box, and adding H_OP gives its top.
		int x = -1;
		int y = -1;
		int dn = -1;
		int x2 = -1;
		int y2 = -1;
		int top = -1;
		int n = -1;
		
		//Loops first level
		cgraph_iof.printf("\n%%%% Loops\n");
		n = 0;
		// Each loop interval gets its own pipe at x = n * 10. The pipe spans from the top of its
		// first timestep's box down to the port level of its last timestep, and is tied to the
		// feed lane of the controller its set yields first.
		for(Interval inv: cgra.getLoopcontrollers().keySet()) {
			n++;
			y = psRowPos[timestepToRow[inv.lbound]] + H_PORT+H_VIA + H_OP;
			y2 = psRowPos[timestepToRow[inv.ubound]] + H_PORT;
			x = n*W_CPIPE;
			cgraph_iof.printf("%d %d %d loopspan\n", x, y, y2);
			GraphPos ctrlPos = portSources.get(cgra.getLoopcontrollers().get(inv).iterator().next());
			y = psRowPos[ctrlPos.row] + H_PORT+H_VIA;
			// Feed lanes stack 5 points apart below the box bottom: lane 0 at y - 5, lane 1 at y -
			// 10.
			dn = y-(ctrlPos.ctrlFeedPathId+1)*H_CTRL;
			x2 = W_ROW_DESC + ctrlPos.ctrlFeedPathRowPos*W_CPIPE;
			cgraph_iof.printf("%d %d %d loopCtrl\n", x, x2, dn);
		}
		
		//Row titles
		cgraph_iof.printf("\n%%%% Step numbers\n");
		x = H_COL_DESC;
		for(int i = 0; i < cgra.getStateCount(); i++) {
			// The net offset is H_VIA + H_OP, so the label sits at the top of the step's box.
			y = psRowPos[timestepToRow[i]] + H_PORT+H_VIA + H_OP-H_PORT;
			cgraph_iof.printf("(%d) %d %d label\n", i, x, y);
		}
		
		// Column titles
		cgraph_iof.printf("\n%%%% PE names\n");
		// PE names sit 5 points above the top of the boxes in row 0.
		y = psRowPos[0]+H_PORT+H_VIA + H_OP+H_CTRL;
		for(PE pe: cgra.getPEs()) {
			x = psColPos[peToColumn.get(pe)] + W_OP/2;
			cgraph_iof.printf("(%s) %d %d label\n", pe.id,  x, y);
		}
		
		//Functions
		cgraph_iof.printf("\n%%%% Functions\n");
		for(PE pe:cgra.getPEs()) {
			for(int st = 0; st < cgra.getStateCount(); st++) {
				I inst = pe.function(st);
				if(inst == null) continue;
				String s = inst.toString();
				// Each function is prefixed with the address of the instruction that created the
				// PE's datum at that step.
				Instruction i = (pe.datum(st)).creator();
				s = i.addr()+": "+s;
					
				x = psColPos[peToColumn.get(pe)] + W_OP/2;
				y = psRowPos[timestepToRow[st]] + H_PORT+H_VIA;
				// The box stretches down to the row of step st + length, so that step must be
				// within the state count or the index fails with the declared
				// ArrayIndexOutOfBoundsException.
				y2 = psRowPos[timestepToRow[st+pe.length(st)]] + H_PORT+H_VIA;
				cgraph_iof.printf("(%s) %d %d %d instruction\n", s, x, y, y2);
			}
		}
		
		//Muxes
		cgraph_iof.printf("\n%%%% Muxes\n");
		for(Mux mux: muxpos.keySet()) {
			x = psColPos[muxpos.get(mux).column] + W_OP/2;
			y = psRowPos[muxpos.get(mux).row] + H_PORT+H_VIA;
			
			cgraph_iof.printf("(M %s) %d %d mux\n", mux.instanceId, x, y);
		}
		
		cgraph_iof.printf("\n%%%% Port sources\n");
		// A source leaves its box bottom and drops to the port level, either straight down or
		// across to its via channel's x.
		for(CPort source: portSources.keySet()) {
			GraphPos pos = portSources.get(source);
			//Label/Desc
			String desc = null;
			if(source instanceof MemPort) {
				Mem.ME me = ((MemPort) source).me();
				Datum dat = me.datum();
				desc = String.format("%d(%s)", source.instanceId, dat.id());
			} else {
				desc = String.format("%d", source.instanceId);
			}
			
			x = psColPos[pos.col] + (int) (W_OP*pos.port);
			y = psRowPos[pos.row] + H_PORT+H_VIA;
			dn = 0; // down
			if(!pos.useViaChannel) {
				x2 = x;
			} else {
				x2 = psColPos[pos.viaColumn] + W_OP + pos.viaPosition*W_PIPE + (W_PIPE>>1);
			}
			y2 = psRowPos[pos.row] + H_PORT;
			
			// A source that feeds control inputs is drawn as ctrlSource instead of portSource.
			if(!pos.useCtrlFeed) {
				cgraph_iof.printf("(%s) %d %d %d %d %d portSource\n", desc, x, y, x2, y2, 1); // Last arg is red when nonzero
			}
			
			if(pos.useViaChannel) {
				// The via channel runs from the port level of its top row to that of the row just
				// above its lowest sink.
				top = psRowPos[pos.viaInterval.lbound] + H_PORT;
				y2 = psRowPos[pos.viaInterval.ubound] +  H_PORT;
				cgraph_iof.printf("%d %d %d viaChannel\n", x2, top, y2);
			}
			if(pos.useCtrlFeed) {
				// The feed runs down to lane ctrlFeedPathId below the box and across to its margin
				// pipe, which then spans the rows in ctrlPathInterval.
				dn = y-(pos.ctrlFeedPathId+1)*H_CTRL;
				x2 = W_ROW_DESC + pos.ctrlFeedPathRowPos*W_CPIPE;
				cgraph_iof.printf("(%s) %d %d %d %d ctrlSource\n", desc, x, y, dn, x2);
				top = psRowPos[pos.ctrlPathInterval.lbound] + H_PORT+H_VIA-H_CTRL;
				int bottom = psRowPos[pos.ctrlPathInterval.ubound] + H_PORT;
				cgraph_iof.printf("%d %d %d ctrlChannel\n", x2, dn, bottom);
			}
			if(pos.useCtrl) {
				// The control sink draws from its own lane to the pipe of its control source. With
				// index -1, x is 50, one pipe left of the first pipe at 60.
				dn = y-(pos.ctrlPathId+1)*H_CTRL;
				x2 = W_ROW_DESC + pos.ctrlPathRowPos*W_CPIPE;
				cgraph_iof.printf("(%d) %d %d %d %d ctrlSink\n", source.instanceId, x, y, dn, x2);
			}
			
		}
		
		// Draw port sinks
		cgraph_iof.printf("\n%%%% Port sinks\n");
		// Sinks are grouped by the port they read, and that port's source position decides where
		// each line starts.
		for(CPort source: portSinks.keySet()) {
			String desc = null;
			if(source instanceof MemPort) {
				Mem.ME me = ((MemPort) source).me();
				Datum dat = me.datum();
				desc = String.format("%d(%s)", source.instanceId, dat.id());
			} else {
				desc = String.format("%d", source.instanceId);
			}
			GraphPos pos = portSources.get(source);
			for(GraphPos sink: portSinks.get(source)) {
				x2 = psColPos[sink.col] + (int) (sink.port*W_OP);
				y2 = psRowPos[sink.row] + H_PORT+H_VIA + H_OP;
				// Constants are labelled with their value. Reads of a port with no drawn source
				// get a portNosrc marker, and are logged to the debug stream unless the port is a
				// MemPort.
				if(source instanceof ConstPort) {
					cgraph_iof.printf("(%d) %d %d portConst\n", source.value(), x2, y2);
				} else if(pos == null) {
					if(!(source instanceof MemPort))
						dbg.printf("NoSrc: %s\n", source.getClass().getName());
					cgraph_iof.printf("(%s) %d %d portNosrc\n", desc, x2, y2);
				}else {
					if(pos.useViaChannel) {
						x = psColPos[pos.viaColumn] + W_OP + pos.viaPosition*W_PIPE + (W_PIPE>>1);
					} else {
						x = psColPos[pos.col] + (int) (W_OP*pos.port);
					}
					y = psRowPos[pos.row] + H_PORT;
					
					// A sink more than one row down joins from the via channel at the port level
					// of the row just above it; an adjacent sink joins straight from the source's
					// port level.
					if(sink.row > pos.row + 1) {
						if(!pos.useViaChannel)
							throw new ConfigGraphException("Sink farther than one timestep from source but not using channel");
						dn = psRowPos[sink.row-1] + H_PORT;
						cgraph_iof.printf("(%s) %d %d %d %d portSink\n", desc, x, dn, x2, y2);
					} else if(sink.row < pos.row + 1) {
						throw new ConfigGraphException("Looping connection, should not occur in current scheduling");
					} else {
						cgraph_iof.printf("(%s) %d %d %d %d portSink\n", desc, x, y, x2, y2);
					}
				}
			}
		}
		
		
		// The bounding box reaches the right edge of the last column and its via channels, and the
		// top of the row-0 boxes plus the column-title margin.
		x = psColPos[peCount-1] + W_OP + viaChannels[peCount-1]*W_PIPE;
		y = psRowPos[0] + H_COL_DESC+H_PORT+H_VIA + H_OP;
		cgraph_iof.printf(TEMPL_FOOTER, 0, 0, x, y);
	}
	
	public void generateGraph() throws ConfigGraphException, ArrayIndexOutOfBoundsException {
		try {
			// Columns follow the PE iteration order.
			peCount = cgra.getPEs().size();
			int col = 0;
			for(PE pe: cgra.getPEs()) {
				peToColumn.put(pe, col++);
			}

			// Find muxes and calculate row positions
			findMuxes();
			mapMuxesAndTimesteps();
			
			//Calculate graph positions
			rowCount = timestepToRow[timestepToRow.length-1]+1;
			viaChannels = new int[peCount];
			Arrays.fill(viaChannels, 0);
			calculatePortGraphPos();
			//Write file

			iom.newout("cgraph", 
					new FileOutputStream("log/"+method.getClassFile().getClassName().replace('/', '.')+
							"-"+method.getSMethodName()+"-"+start+"-"+stop+"-cgraph.eps"));
			cgraph_iof = iom.acquiref("cgraph", "cgraph", "stdin");
			writeHeader();
			writeGraph();
		} catch (IOException e) {
			// Only I/O failures are wrapped; ConfigGraphException and array index errors pass
			// through unchanged.
			throw new ConfigGraphException("Error generating cgraph\n" + e);
		} finally {
			// Releases the output on every path, including failures.
			iom.rmf("cgraph");
		}
	}
}
