package zentaren.communication;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import zentaren.application.BreakpointCmd;
import zentaren.application.Circuit;
import zentaren.application.Cli;
import zentaren.application.CliCommand;
import zentaren.application.ComplexCliCmd;
import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.components.FunctionalUnit;
import zentaren.components.JavaTokenMachine;
import zentaren.components.Memory;
import zentaren.components.NewSFU;
import zentaren.components.PatternFoldingJavaTokenMachine;
import zentaren.components.SimpleFU;
import zentaren.debugger.DebugController;
import zentaren.debugger.DebugControllerSingleton;
import zentaren.energy.EnergyManager;
import zentaren.statistics.JumpStat;
import zentaren.synth.HardGen;

/**
 * The simulator core: the clock, the configuration, the managers of the functional units and buses,
 * and the signals the components raise. It registers the "break" and "run" commands.
 */
public class Core {
	private Orange<Task> cw;
	private ConfMan cf;
	private FunctionalUnitManager fuman;
	private BusManager busman;
	private Allocator alc;
	private Circuit circuit;
	private IOFacility iof;
	private EnergyManager energym = new EnergyManager();
	private DebugController debugController;

	private boolean halted = false;
	private boolean synthesis = false;
	private int synthTokensetID = 0;
	private List<JumpStat> loops = new LinkedList<JumpStat>();

	/** the known signals by name, and the raised ones to be run after the tick */
	private Map<String, Signal> signals = new HashMap<String, Signal>();
	/**
	 * Raised signals run after the tick in which they were raised, the last raised first.
	 */
	private Stack<Signal> raised = new Stack<Signal>();

	/**
	 * Lists and dispatches to the breakpoints
	 */
	private class BreakCmd extends ComplexCliCmd {
		public BreakCmd() {
			super("break", iof);
			cd().register(this);
		}

		public Boolean run(Object... args) {
			if (args.length == 0) {
				for (CliCommand b : ccd().list_cmds())
					if (b instanceof BreakpointCmd)
						iof().printf("  %s\t%s\n", b, ((BreakpointCmd)b).status());
				return true;
			}
			// The first argument names the breakpoint; the rest go to it as its subcommand and
			// arguments.
			Object[] newargs = new Object[args.length - 1];
			System.arraycopy(args, 1, newargs, 0, newargs.length);
			try {
				dispatch((String)args[0], newargs);
			} catch (IllegalArgumentException e) {
				iof().printf("%s\n", e.getMessage());
			}
			return true;
		}

		public String usage() {
			return "Show the breakpoints or manage one: break [BREAKPOINT SUBCOMMAND...]";
		}
	}

	/**
	 * Runs the simulation until the program ends or a breakpoint fires
	 */
	private class RunCmd extends CliCommand {
		public RunCmd() {
			super("run", iof);
			cd().register(this);
		}

		public Boolean run(Object... args) {
			// The circuit is loaded on the first run only; later runs go on with the same circuit
			// and state.
			if (circuit == null && !load())
				return false;
			halted = false;
			boolean running = true;
			while (running) {
				// Each cycle ticks the clock, then adds that tick's energy, then runs the signals
				// raised during it.
				cw.tick();
				energym.updateEnergyConsumption(fuman, busman);
				// &= does not short-circuit, so every raised signal runs even after one has
				// stopped the run; a single false, from fullstop, ends the loop after this cycle.
				while (!raised.isEmpty())
					running &= raised.pop().run();
			}
			// Statistics are printed only when the application has ended, not when a breakpoint
			// stopped it.
			if (ended())
				statistics();
			return true;
		}

		public String usage() {
			return "Runs the simulation until the application ends or a breakpoint fires";
		}
	}

	public Core() {
		cw = new Orange<Task>();
		iof = IOManager.stdio();
		// The configuration must exist before the allocator, which is sized from FUCHIPSIZE and
		// BUSCHIPSIZE; both must hold Integers.
		cf = new ConfMan(iof);
		new BreakCmd();
		debugController = DebugControllerSingleton.getDebugController();
		fuman = new FunctionalUnitManager(this, debugController);
		busman = new BusManager(this);
		alc = new Allocator((Integer)cf.getv("FUCHIPSIZE"), (Integer)cf.getv("BUSCHIPSIZE"), this);
		// Both managers share the one allocator.
		fuman.setAllocator(alc);
		busman.setAllocator(alc);
		new RunCmd();

		// fullstop returns false to end the run loop and marks the core halted; the other signals
		// let the run go on.
		signals.put("fullstop", new Signal("fullstop") {
			public boolean run() {
				halted = true;
				return false;
			}
		});
		signals.put("synthesis_off", new Signal("synthesis_off") {
			public boolean run() {
				// Stays off until synthesis_reset or the next load.
				synthesis = false;
				return true;
			}
		});
		signals.put("synthesis_reset", new Signal("synthesis_reset") {
			public boolean run() {
				// Returns synthesis to its configured value.
				synthesis = (Boolean)cf.getv("SYNTHESIS");
				return true;
			}
		});
	}

	/**
	 * Creates the configured circuit with the configured application
	 * @return false if it could not be created
	 */
	private boolean load() {
		// Both the application and the circuit class must be set; the message names each one that
		// is missing.
		if (cf.application_file() == null || cf.circuit_file() == null) {
			iof.printf("Not set:%s%s\n", cf.application_file() == null ? " application (config application APP)" : "",
					cf.circuit_file() == null ? " circuit (config circuit CLASS)" : "");
			return false;
		}
		// The allocator and units are reset before the circuit class is constructed with this
		// core.
		alc.reset();
		fuman.init();
		synthesis = (Boolean)cf.getv("SYNTHESIS");
		HardGen.SYNTHLOG = (Boolean)cf.getv("SYNTHLOG");
		// Creates the log directory when SYNTHLOG is on.
		if (HardGen.SYNTHLOG)
			new File("log").mkdirs();
		// Without a configured classpath, the current directory is used.
		String cp = cf.classpath() == null ? "." : cf.classpath();
		try {
			circuit = (Circuit)Class.forName(cf.circuit_file()).getConstructor(Core.class, String.class, ArrayList.class)
					.newInstance(this, cf.application_file(), new ArrayList<String>(Cli.parse_cp(cp)));
		} catch (InvocationTargetException e) {
			iof.printf("Could not load \"%s\": %s\n", cf.application_file(), e.getCause());
			return false;
		} catch (ReflectiveOperationException e) {
			iof.printf("No such circuit: \"%s\" (%s)\n", cf.circuit_file(), e);
			return false;
		}
		energym.startup(fuman, busman);
		return true;
	}

	/**
	 * @return true if the application has ended: every unit is idle and has no token left
	 */
	public boolean ended() {
		for (FunctionalUnit u : fuman.getFunctionalUnits())
			if (u.getState() != SimpleFU.State.IDLE || u.getCurrentTag() != -1)
				return false;
		return true;
	}

	/**
	 * Prints the statistics of the run, each on its own facility
	 */
	private void statistics() {
		JavaTokenMachine tm = fuman.getTokenMachine();
		tm.printInterpreterStats(cw.ticks());
		Memory.printInfo();
		tm.printMemoryAccessStatistics();
		tm.printStateStatistics();
		tm.printTokenQueueStatistics();
		tm.printCommunicationStatistics();
		if (tm instanceof PatternFoldingJavaTokenMachine)
			((PatternFoldingJavaTokenMachine)tm).printFoldingStats();
		if (!fuman.getSynthUnits().isEmpty()) {
			NewSFU sfu = fuman.getSynthUnits().get(0);
			sfu.printSchedules();
			sfu.printLoopTimes();
			sfu.printLoopTypes();
			sfu.printPEutilisation();
			sfu.printSynthesisTimes();
		}
		if (tm.getThreadScheduler().threadsStarted())
			tm.getThreadScheduler().printState();
		energym.printEnergy();
	}

	public Orange<Task> cw() {
		return cw;
	}

	public ConfMan cf() {
		return cf;
	}

	public FunctionalUnitManager fuman() {
		return fuman;
	}

	public BusManager busman() {
		return busman;
	}

	public Allocator alc() {
		return alc;
	}

	/**
	 * @return the remote debugger's controller, which every CGRA of a synthesized unit reports to
	 */
	public DebugController debugController() {
		return debugController;
	}

	/**
	 * Raises a signal; it is run after the current tick
	 */
	public void signal(String name) {
		// name must be one of fullstop, synthesis_off or synthesis_reset.
		raised.push(signals.get(name));
	}

	public boolean is_halted() {
		return halted;
	}

	public boolean synthesis() {
		return synthesis;
	}

	public int nextSynthTokensetID() {
		// Post-increment, so the first id handed out is 0.
		return synthTokensetID++;
	}

	/**
	 * Records a finished loop
	 */
	public void addLoop(JumpStat loop) {
		loops.add(loop);
	}

	/**
	 * Adds a new synthesized unit to the energy estimation, with the PEs of the CGRA it was mapped onto
	 */
	public void hwSynthEnergy(NewSFU sfu) {
		// Counts the PEs of the CGRA returned by cf.cgra().
		energym.newhwstartup(sfu, cf.cgra().get_pes().size());
	}
}
