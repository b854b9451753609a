/*
 * Holds the tool's configuration: typed variables with defaults, the application, circuit,
 * classpath and config file paths, and CGRA resource descriptions kept by id. The constructor
 * registers a "config" command whose sub commands read and write these same fields, so CLI input
 * and program code share one state. Variables are looked up by exact upper-case name through get,
 * read as their own type through getv, and changed as text through set, which each item parses
 * into its type. Once read_only has been called, set no longer changes any value.
 */
package zentaren.communication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import zentaren.application.Cli;
import zentaren.application.CliCommand;
import zentaren.application.ComplexCliCmd;
import zentaren.application.IOFacility;
import zentaren.application.Parser;
import zentaren.application.resource.RParser;
import zentaren.synth.res.CGRA;

public class  ConfMan {
	/**
	 * Text variable; a value counts as default only when it equals the text given at construction.
	 */
	private class StringItem extends ConfigItem<String> {
		public StringItem(String v) {
			super(v);
		}

		public void value(String v) {
			c_value = v;
		}

		public boolean is_std() {
			return std_value.equals(c_value);
		}
	}

	private class IntItem extends ConfigItem<Integer> {
		public IntItem(String v) {
			super(v);
		}

		/**
		 * Integer.parseInt throws NumberFormatException, a subclass of IllegalArgumentException,
		 * which set turns into its own message, e.g. for "abc" given to UNROLL.
		 */
		public void value(String v) {
			c_value = Integer.parseInt(v);
		}

		public boolean is_std() {
			return std_value.compareTo(c_value) == 0;
		}
	}

	private class DoubleItem extends ConfigItem<Double> {
		public DoubleItem(String v) {
			super(v);
		}

		public void value(String v) {
			c_value = Double.parseDouble(v);
		}

		public boolean is_std() {
			return std_value.compareTo(c_value) == 0;
		}
	}

	private class BoolItem extends ConfigItem<Boolean> {
		public BoolItem(String v) {
			super(v);
		}

		/**
		 * parseBoolean never throws: "TRUE" gives true, while "yes" or any other text gives false.
		 */
		public void value(String v) {
			c_value = Boolean.parseBoolean(v);
		}

		public boolean is_std() {
			return std_value.compareTo(c_value) == 0;
		}
	}

	/**
	 * Paths set through the CLI commands or the setters below; each stays null until set.
	 */
	private String config_file = null, application_file, circuit_file,
			cgra_file, classpath;
	/**
	 * Variables by upper-case name, filled in the constructor; only the constructor adds names, so
	 * get and set reach just these.
	 */
	private HashMap<String, ConfigItem<?>> items;
	private IOFacility iof;
	private Boolean read_only = false; // don't allow changing the values after being set

	/**
	 * CGRA descriptions by their id, filled by the res command and replaced with an empty map by
	 * reset.
	 */
	private Map<String, CGRA> cgras;

	private class CAppsCmd extends CliCommand {
		/**
		 * Each sub command adds itself to the command found under "config", so that command must
		 * already be registered when this one is built. Extra arguments past the first are
		 * ignored.
		 */
		public CAppsCmd() {
			super("application", iof);
			((ComplexCliCmd)cd().get("config")).register(this);
		}

		public Boolean run(Object... args) {
			if (args.length > 0)
				application_file = (String)args[0];
			else
				iof().printf("  Application:\t%s\n", 
						(application_file != null) ? application_file : "- not set -");

			return true;
		}

		public String usage() {
			return "application APP - sets the application to be analysed";
		}
	}

	private class CCircCmd extends CliCommand {
		public CCircCmd() {
			super("circuit", iof);
			((ComplexCliCmd)cd().get("config")).register(this);
		}

		public Boolean run(Object... args) {
			if (args.length > 0)
				circuit_file = (String)args[0];
			else
				iof().printf("  Circuit:\t%s\n", 
						(circuit_file != null) ? circuit_file : "- not set -");

			return true;
		}

		public String usage() {
			return "circuit CIRCUIT - sets the simulation circuit";
		}
	}

	// and add multiple values, os this: classpath firstPath SecondPath ...
	private class CClassCmd extends CliCommand {
		/**
		 * Joins all arguments with ":", so classpath a b c stores "a:b:c" and replaces any earlier
		 * value.
		 */
		public CClassCmd() {
			super("classpath", iof);
			((ComplexCliCmd)cd().get("config")).register(this);
		}

		public Boolean run(Object... args) {
			if (args.length > 0) {
				classpath = (String)args[0];
				for (int pos = 1; pos < (args.length); pos = pos + 1)
					classpath = classpath+":"+(String)args[pos];
				}
			else
				iof().printf("  Classpath:\t%s\n", 
						(classpath != null) ? classpath : "- not set -");

			return true;
		}

		public String usage() {
			return "classpath PATH - sets the classpath";
		}
	}

	private class CCfgCmd extends CliCommand {
		public CCfgCmd() {
			super("config", iof);
			((ComplexCliCmd)cd().get("config")).register(this);
		}

		public Boolean run(Object... args) {
			if (args.length > 0) {
				// The name is stored before parsing, so it stays set even when the file cannot be
				// read.
				config_file = (String)args[0];

				try {
					// Parse errors arrive as IllegalArgumentException; the message of the
					// exception and of each cause in its chain is printed.
					read_file(config_file);
				} catch (IllegalArgumentException e) {
					iof().printf("Could not parse file \"%s\"\n", config_file);

					Throwable te = e;

					do {
						iof().printf("%s\n", te.getMessage());
					} while ((te = te.getCause()) != null);

					return false;
				}
			}
			else
				iof().printf("  Config file:\t%s\n", 
						(config_file != null) ? config_file : "- not set -");

			return true;
		}

		public String usage() {
			return "config CFG - load a new configuration from file";
		}
	}

	private class CSetCmd extends CliCommand {
		public CSetCmd() {
			super("set", iof);
			((ComplexCliCmd)cd().get("config")).register(this);
		}

		public Boolean run(Object... args) {
			// The first argument is the name, upper-cased, and the rest are joined with spaces, so
			// set token_machine a b stores "a b" in TOKEN_MACHINE.
			if (args.length >= 2) {
				try {
					String arg = (String)args[1];
					for (int pos = 2; pos < (args.length); pos = pos + 1)
						arg = arg+" "+(String)args[pos];
					set(((String)args[0]).toUpperCase(), arg);
				}
				catch (IllegalArgumentException e) {
					iof().printf("%s\n", e.getMessage());
					return false;
				}
			}
			else
				if (args.length == 0) 
					iof.printf("  %s\n", usage());
				else
					try {
						// One argument prints the current value; an unknown name is reported and
						// the command returns false.
						String cmd = ((String)args[0]);
						iof().printf("  %s = %s\n", cmd.toUpperCase(), getv(cmd.toUpperCase()));
					}
					catch (IllegalArgumentException e) {
						iof().printf("%s\n", e.getMessage());
						return false;
					}

			return true;
		}

		public String usage() {
			return "set PARAM [VALUE] - get/set a specific configuration parameter";
		}
	}

	private class  ResCmd extends CliCommand {
		public  ResCmd() {
			super("res", iof);
			((ComplexCliCmd)cd().get("config")).register(this);
		}

		public Boolean run(Object... args) {
			// Without arguments, each loaded CGRA is printed.
			if (args.length == 0) {
				// print current settings
				for (CGRA c : getCgras().values())
					iof().printf("CGRA %s", Cli.print_cgra(c));

				return true;
			}

			// Any count other than FILE and ID is reported, though the command still returns true.
			if (args.length != 2) {
				iof().printf("Invalid number of arguments\n");

				return true;
			}

			// A new CGRA with the given id is filled by RParser from the file; on any failure it
			// is dropped and the map stays unchanged.
			CGRA cgra = new CGRA((String)args[1]);

			try {
				new RParser( (String)args[0], cgra);
			} catch (Throwable e1) {
				Throwable e = e1;
				iof().printf("%s\n", e.getMessage());

				while ((e = e.getCause()) != null) 
					iof().printf("%s\n", e.getMessage());

				return false;
			}

			// A CGRA with the same id replaces the old one; put returns the previous entry, which
			// triggers the warning.
			if (getCgras().put(cgra.id(), cgra) != null)
				iof().printf("Warning, overwriting existing configuration of CGRA \"%s\"\n", cgra.id());

			cgra.calculate_fastest();
			// Updated only after a successful parse, so it names the last file loaded.
			cgra_file = (String)args[0];
			return true;

		}

		public String usage() {
			return "res [FILE ID] - read the resources config from FILE into CGRA with id ID\n" +
			"\t\tor print config if none given";
		}
	}

	private class ConfigCmd extends ComplexCliCmd {
		public ConfigCmd() {
			super("config", iof);
			// Registers itself before building the sub commands, which find it by the name
			// "config".
			cd().register(this);
			new CCfgCmd();
			new CAppsCmd();
			new CCircCmd();
			new CClassCmd();
			new CSetCmd();
			new ResCmd();
		}

		public Boolean run(Object... args) {
			// The first argument selects the sub command and the rest are passed on, e.g. config
			// set UNROLL 4 dispatches set with UNROLL and 4. Errors are printed and the result is
			// still true.
			if (args.length > 0) {
				Object[] newargs = new Object[args.length - 1];
				System.arraycopy(args, 1, newargs, 0, args.length - 1);

				try {
					dispatch((String)args[0], newargs);
				} catch (Throwable e) {
					iof().printf("%s\n", e.getMessage());
				}

				return true;
			}

			// Without arguments shows the paths, then every variable in sorted name order, with
			// its default in brackets when changed: UNROLL set to 4 prints UNROLL = 4 (1).
			iof().printf("\n");
			dispatch("application");
			dispatch("circuit");
			dispatch("classpath");
			Iterator<String> i = keySet().iterator();
			dispatch("config");
			iof().printf("\n");
			iof().printf("  Configuration variables:\n");

			while (i.hasNext()) {
				String n = i.next();
				iof().printf("  %s = %s", n, getv(n));

				if (get(n).is_std())
					iof().printf("\n");
				else
					iof().printf(" (%s)\n", get(n).std_value());
			}

			iof().printf("\n");
			return true;
		}

		public String usage() {
			return "Display or set configuration parameters";
		}

		public String help() {
			// Builds the help text from the usage line of each registered sub command.
			Iterator<CliCommand> it = ccd().list_cmds().iterator();
			String usg = usage() + "\n\n  Sub commands:";

			while (it.hasNext())
				usg = usg + "\n  " + it.next().usage();

			return usg;
		}
	}

	public ConfMan(IOFacility iof) {

		this.setCgras(new HashMap<String, CGRA>());
		this.iof = iof;

		// every command gets registered to the config cmd
		// and thus added to config's cli
		try {
			// Anything thrown while building the command tree is ignored, so the manager is still
			// created without its commands.
			new ConfigCmd();
		} catch (Throwable e1) { }

		// The commands above are built before items exists; they only read it when run, after the
		// constructor has finished.
		items = new HashMap<String, ConfigItem<?>>();

		// Standards
		items.put("BUSCHIPSIZE", new IntItem("10000"));
		items.put("FUCHIPSIZE", new IntItem("17000"));
		items.put("CONNECTION_SIZE", new IntItem("5"));
		items.put("SYNTHESIS", new BoolItem("false"));
		items.put("SYNTHESISBARRIER", new DoubleItem("0.0"));
		items.put("SCHEDULEMODE", new IntItem("2"));
		items.put("UNROLL", new IntItem("1"));
		items.put("INLINE", new BoolItem("true"));
		items.put("CSE", new BoolItem("true"));
		items.put("SYNTHLOG", new BoolItem("false"));
		items.put("MAX_UNROLL_LENGTH", new IntItem("1000"));
		items.put("ADAPTIVE", new BoolItem("false"));
		items.put("BUSSPLIT", new BoolItem("false"));
		items.put("BUSMERGE", new BoolItem("false"));
		items.put("BUSREMOVE", new BoolItem("false"));
		items.put("FUXCHG", new BoolItem("false"));
		items.put("XCHG_ALU", new BoolItem("false"));
		items.put("XCHG_HEAP", new BoolItem("false"));
		items.put("RECALIBRATE", new BoolItem("false"));
		items.put("RECONFIGURATION_INTERVAL", new IntItem("1000"));
		items.put("ATTENUATION_FACTOR", new IntItem("10"));
		items.put("BUSSPLIT_MIN_STALLS", new IntItem("1"));
		items.put("BUSMERGE_MAX_CONFLICTS", new IntItem("5"));
		items.put("MIN_GAIN", new IntItem("1"));
		items.put("MAX_USAGE", new IntItem("10"));
		items.put("FU_XCHG_MIN_STALLS", new IntItem("1"));
		items.put("FU_XCHG_MAX_STALLS", new IntItem("0"));
		items.put("CONSIDER_LATENCY", new BoolItem("true"));
		items.put("LATENCY_FUXCHG", new IntItem("20"));
		items.put("LATENCY_BUSSPLIT", new IntItem("40"));
		items.put("LATENCY_BUSMERGE", new IntItem("20"));
		items.put("LATENCY_BUSREMOVE", new IntItem("0"));
		items.put("LATENCY_CALC_HEURISTIC", new IntItem("0"));
		items.put("TIMESLICE", new IntItem("500"));
		items.put("FREQUENCY", new IntItem("1"));
		items.put("STATUS_OUTPUT_TICKS", new BoolItem("true"));
		items.put("INSTREG_SIZE", new IntItem("7"));
		items.put("FOLDING_GROUP_SIZE", new IntItem("4"));
		items.put("FOLDING_GROUP_OFFSET_LIMIT", new IntItem("4"));
		items.put("TOKEN_MACHINE", new StringItem("zentaren.components.JavaTokenMachine"));
		items.put("PATTERN_DETECTOR", new StringItem("zentaren.components.POCDetector"));
	}

	/**
	 * Names are matched exactly, so callers pass the upper-case form; null, empty and unknown
	 * names throw IllegalArgumentException.
	 */
	public ConfigItem<?> get(String n) throws IllegalArgumentException {
		if (n == null || n.equals(""))
			throw new IllegalArgumentException("Empty configuration variable name");

		if (items.get(n) == null) {
			throw new IllegalArgumentException("No such configuration variable: "+n);
		}

		return items.get(n);
	}

	@SuppressWarnings("unchecked")
	public <T> T getv(String n) throws IllegalArgumentException, ClassCastException {
		ConfigItem<T> ci = (ConfigItem<T>)get(n); 
		return ci.value();
	}

	public void set(String n, String v) throws IllegalArgumentException {
		// The name is checked before the read-only test, so an unknown name still throws after
		// read_only, while a known one is silently left unchanged.
		ConfigItem<?> i = get(n);

		if (read_only == true) return;

		try {
			// The item's parse error is replaced by a message naming variable and value; the old
			// value stays, since parsing fails before assignment.
			i.value(v);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(
					"For variable: "+n+". Value \""+v+"\" not applicable");
		}
	}

	public Set<String> keySet() {
		// A sorted copy, so callers iterate in name order and cannot change the variable set
		// through it.
		return new TreeSet<String>(items.keySet());
	}

	public void read_file(String fn) throws IllegalArgumentException {
		// Parsing is done by the Parser constructor, which receives this manager.
		new Parser(fn, this);
	}

	public void config_file(String cf) {
		this.config_file = cf;
	}

	public void circuit_file(String cf) {
		this.circuit_file = cf;
	}

	public void application_file(String af) {
		this.application_file = af;
	}
	
	public void classpath(String cp){
		this.classpath = cp;
	}
	
	public String classpath(){
		return this.classpath;
	}

	public String application_file() {
		return application_file;
	}

	public String circuit_file() {
		return circuit_file;
	}

	public String cgra_file() {
		return cgra_file;
	}

	public boolean is_read_only() {
		return read_only;
	}

	/**
	 * One-way: nothing here sets read_only back to false.
	 */
	public void read_only() {
		read_only = true;
	}
	
	public void reset(){
		// Drops all loaded CGRAs; paths and variables are kept.
		this.setCgras(new HashMap<String, CGRA>());
	}
	
	/**
	 * With several CGRAs loaded, which one is returned depends on HashMap order; a null or empty
	 * map throws NullPointerException with "No CGRA found".
	 */
	public CGRA cgra() throws NullPointerException {
		if ((getCgras() == null) 
				|| (getCgras().values().size() <= 0)) 
			throw new NullPointerException("No CGRA found");
		
		return getCgras().values().iterator().next();
	}

	public Map<String, CGRA> getCgras() {
		return cgras;
	}

	public void setCgras(Map<String, CGRA> cgras) {
		this.cgras = cgras;
	}
}
