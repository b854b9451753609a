/*
 * Keeps a single registry of named I/O facilities, each made from one shared output writer and one
 * shared input reader that are looked up by stream name. The writers and readers live in outs and
 * ins, and outmap and inmap count their users by recording which facilities hold each stream. newf
 * registers a facility's streams, and rmf deregisters them, closing a stream once no facility uses
 * it. The constructor binds the console or standard streams and null sinks, creates a fixed set of
 * facilities, and last registers an "io" command that activates, deactivates, lists and sets
 * prefixing on them. getf returns null for unknown names, so several callers catch the resulting
 * exception to detect that case.
 */
package zentaren.application;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class IOManager {

	private Map<String, IOFacility> iofs;
	private Map<String, PrintWriter> outs;
	private Map<String, BufferedReader> ins;
	/**
	 * Maps an input stream name to the names of the facilities reading from it; once the set
	 * empties, the reader is closed and dropped from ins.
	 */
	private Map<String, AbstractSet<String> > inmap;
	/**
	 * Maps an output stream name to its facility names in the same way, kept in step with outs.
	 */
	private Map<String, AbstractSet<String> > outmap;
	/**
	 * Holds the "stdio" facility, which the io command prints its messages through; it must be
	 * assigned before IOCmd is built.
	 */
	private IOFacility iom_iof;


	/**
	 * The holder class is initialised by the JVM only on the first call to get(), which gives
	 * lazy, single creation of the instance.
	 */
	private static class IOMHolder {
		public static final IOManager INSTANCE = new IOManager();
	}

	private class IOCmd extends ComplexCliCmd {
		private class ActCmd extends CliCommand {
			/**
			 * Each subcommand registers itself with the enclosing command's dispatcher, so
			 * constructing it is enough to make it reachable.
			 */
			public ActCmd() { super ("activate"); IOCmd.this.ccd().register (this); }
			public Boolean run (Object... args) {
				// With no arguments, only non-special facilities are touched, so nullio, stdio,
				// errio and dbgio keep their current state.
				if (args.length == 0) {
					Iterator<IOFacility> iof_it = IOManager.this.iofs.values().iterator();
					while (iof_it.hasNext()) {
						IOFacility i = iof_it.next();
						if (!i.special()) i.activate();
					}
				}
				for (int i = 0; i < args.length; i++) {
					String arg = (String)args[i];
					// An unknown name makes getf return null, and the resulting exception is
					// reported as a missing facility.
					try { IOManager.this.getf(arg).activate(); }
					catch (Throwable e) { IOManager.this.iom_iof.printf("Facility not found: %s\n", arg); }
				}
				return true;
			}
			public String usage () { return "activate [FACILITY...] - activates named I/O facilities or all if run without arguments"; }
		}

		private class DeactCmd extends CliCommand {
			public DeactCmd() { super ("deactivate"); IOCmd.this.ccd().register (this); }
			public Boolean run (Object... args) {
				if (args.length == 0) {
					Iterator<IOFacility> iof_it = IOManager.this.iofs.values().iterator();
					while (iof_it.hasNext()) {
						IOFacility i = iof_it.next();
						if (!i.special()) i.deactivate();
					}
				}
				for (int i = 0; i < args.length; i++) {
					String arg = (String)args[i];
					try { IOManager.this.getf(arg).deactivate(); }
					catch (Throwable e) {
						// Unlike activate, an unknown name here creates a new facility on stdout
						// and stdin and then switches it off, so later lookups find it
						// deactivated.
						IOManager.this.newf(arg, "stdout", "stdin");
						IOManager.this.getf(arg).deactivate();
					}
				}
				return true;
			}
			public String usage () { return "deactivate [FACILITY...] - deactivates named I/O facilities or all if run without arguments"; }
		}

		private class ListCmd extends CliCommand {
			public ListCmd() { super ("list"); IOCmd.this.ccd().register (this); }
			public Boolean run (Object... args) {
				// Copying the keys into a TreeSet sorts the listing by case-sensitive string
				// order, so "PEutilisation" lists before the lowercase names.
				Iterator<String> it = new TreeSet<String>(IOManager.this.iofs.keySet()).iterator();
				while (it.hasNext()) {
					String io = it.next();
					String out = "";
					String prefixed = "";
					if (!IOManager.this.iofs.get(io).active()) out = "(deactivated)";
					if (IOManager.this.iofs.get(io).prefixed()) prefixed = "(prefixed)";
					// Each field starts with a carriage return followed by a growing number of
					// tabs, placing name, output, input, prefix flag and state at fixed tab
					// columns.
					IOManager.this.iom_iof.printf("  %s:\r\t\t\t%s\r\t\t\t\t\t%s\r\t\t\t\t\t\t\t%s\r\t\t\t\t\t\t\t\t\t%s\n",
						io, IOManager.this.iofs.get(io).oname(), IOManager.this.iofs.get(io).iname(), prefixed, out);
				}
				return true;
			}
			public String usage () { return "list - lists all registered I/O facilities"; }
		}

		private class PrefixCmd extends CliCommand {
			public PrefixCmd() { super ("prefix"); IOCmd.this.ccd().register (this); }
			public Boolean run (Object... args) {
				// Zero arguments, or more than two, only print the usage line.
				if (args.length == 0 || args.length > 2) IOManager.this.iom_iof.printf("%s\n", this.usage());
				else {
					if (args.length == 1) {
						String arg = (String)args[0];
						// A single argument flips the facility's current prefixed flag.
						try { IOManager.this.getf(arg).prefixed(!IOManager.this.getf(arg).prefixed()); }
						catch (Throwable e) { IOManager.this.iom_iof.printf("Facility not found: %s\n", arg); }
					}
					else if (args.length == 2) {
						String arg = (String)args[0];
						// Lower-casing lets "TRUE" or "False" match; any other word prints the
						// usage line instead of changing the flag.
						String param = ((String)args[1]).toLowerCase();
						try {
							if (param.equals("true")) IOManager.this.getf(arg).prefixed(true);
							else if (param.equals("false")) IOManager.this.getf(arg).prefixed(false);
							else IOManager.this.iom_iof.printf("%s\n", this.usage());
						}
						catch (Throwable e) { IOManager.this.iom_iof.printf("Facility not found: %s\n", arg); }
					}
				}
				return true;
			}
			public String usage () { return "prefix [FACILITY [true|false]] - toggle / set iff FACILITY prints out source code prefixes along its messages"; }
		}

		/**
		 * Reads the stdio facility, so this must run after stdio exists; cd().register then adds
		 * "io" to the outer dispatcher.
		 */
		public IOCmd() { super ("io", IOManager.this.getf("stdio"));
			new ActCmd(); new DeactCmd(); new ListCmd(); new PrefixCmd(); cd().register(this); }
		public Boolean run (Object... args) {
			// A bare "io" falls back to the list subcommand.
			if (args.length < 1)
				try { ccd().dispatch("list"); return true; }
				catch (Throwable e) { iof().printf("  %s\n", usage()); return true; }
			// The first argument picks the subcommand and the rest are forwarded, e.g. ("prefix",
			// "dbgio", "true") becomes dispatch("prefix", ["dbgio", "true"]).
			Object[] newargs = new Object[args.length - 1];
			System.arraycopy (args, 1, newargs, 0, newargs.length);
			try { dispatch ((String)args[0], newargs); }
			catch (Throwable e) { IOManager.this.iom_iof.printf ("Command not found: \"%s\"\n", (String)args[0]); }
			return true;	
		}
		public String usage () { return "Manage the I/O facilities"; }
	}

	private IOManager() {
		iofs = new HashMap<String, IOFacility>();
		outs = new HashMap<String, PrintWriter>();
		ins = new HashMap<String, BufferedReader>();
		inmap = new HashMap<String, AbstractSet<String> >();
		outmap = new HashMap<String, AbstractSet<String> >();
		// System.console() is null when the program is not attached to an interactive terminal,
		// and then the plain System.out and System.in are used.
		if (System.console() != null) {
			newout("stdout", System.console().writer());
			newin("stdin", System.console().reader());
		} else {
			newout("stdout", System.out);
			newin("stdin", System.in);
		}
		newout("stderr", System.err);
		newout("nullout", IOFacility.nullout());
		newin("nullin", IOFacility.nullin());
		newf("nullio", "nullout", "nullin", true);
		// Assigned here, before IOCmd is built at the end, because the commands print through it.
		iom_iof = newf("stdio", "stdout", "stdin", true);
		newf("errio", "stderr", "stdin", true);
		newf("simdbg", "stdout", "stdin");
		newf("simio", "stdout", "stdin");
		newf("appio", "stdout", "stdin");
		IOFacility dbg = newf("dbgio", "stdout", "stdin", true);
		deactivate("dbgio");        // switch off debug by default
		dbg.prefixed(true);         // debug prefixing is turned on by default
		newf("tokenmachine", "stdout", "stdin");
		newf("fetching", "stdout", "stdin");
		newf("tokenbuffer", "stdout", "stdin");
		newf("tokens", "stdout", "stdin");
		newf("packets", "stdout", "stdin");
		newf("states", "stdout", "stdin");
		newf("interpreter", "stdout", "stdin");
		newf("folding", "stdout", "stdin");
		newf("foldingstats", "stdout", "stdin");
		// acquiref finds the facility just created, so this only sets its prefix label.
		acquiref("foldingstats", "stdout", "stdin").setPrefix("foldstats");
		newf("synthesis", "stdout", "stdin");

		newf("appinfo", "stdout", "stdin");
		acquiref("appinfo", "stdout", "stdin").setPrefix("appinfo");
		newf("runtimestats", "stdout", "stdin");
		acquiref("runtimestats", "stdout", "stdin").setPrefix("runtime");
		newf("memaccess", "stdout", "stdin");
		acquiref("memaccess", "stdout", "stdin").setPrefix("memaccess");
		newf("communication", "stdout", "stdin");
		acquiref("communication", "stdout", "stdin").setPrefix("comm");
		newf("fustates", "stdout", "stdin");
		acquiref("fustates", "stdout", "stdin").setPrefix("states");
		newf("tokenqueue", "stdout", "stdin");
		acquiref("tokenqueue", "stdout", "stdin").setPrefix("token");
		
		newf("sfuschedules", "stdout", "stdin");
		acquiref("sfuschedules", "stdout", "stdin").setPrefix("schedules");
		newf("sfucount", "stdout", "stdin");
		acquiref("sfucount", "stdout", "stdin").setPrefix("sfucount");
		newf("synthtime", "stdout", "stdin");
		acquiref("synthtime", "stdout", "stdin").setPrefix("synthtime");

		newf("PEutilisation", "stdout", "stdin");
		acquiref("PEutilisation", "stdout", "stdin").setPrefix("PEutilisation");

		newf("energy", "stdout", "stdin");
		acquiref("energy", "stdout", "stdin").setPrefix("energy");
		newf("loops", "stdout", "stdin");
		acquiref("loops", "stdout", "stdin").setPrefix("loops");
		// Built last so that getf("stdio") and iom_iof are already set.
		new IOCmd();
	}

	public static IOManager get() { return IOMHolder.INSTANCE; }
	public IOFacility getf (String name) { return iofs.get(name); }
	/**
	 * An existing facility is returned as is; oname and iname are used only when a new one must be
	 * made.
	 */
	public IOFacility acquiref (String fname, String oname, String iname) {
		IOFacility iof = getf(fname);
		if (iof == null) return newf(fname, oname, iname);
		else return iof;
	}
	public IOFacility newf (String fname, String oname, String iname) { return newf(fname, oname, iname, false); }
	private IOFacility newf (String fname, String oname, String iname, Boolean special) {
		// Releasing the old registration first keeps the user counts right. If "x" is the only
		// user of stream "f", newf("x", "f", ...) closes "f", and regostream then binds "f" to a
		// null sink.
		rmf (fname);
		IOFacility iof = new IOFacility(regostream(fname, oname), registream(fname, iname), oname, iname, special);
		iofs.put (fname, iof);
		return iof;
	}

	/**
	 * An unknown name does nothing.
	 */
	public void rmf (String fname) {
		IOFacility iof = iofs.get(fname);
		if (iof != null) {
			deregostream (fname, iof.oname());
			deregistream (fname, iof.iname());
			iofs.remove (fname);
		}
	}

	public void deregostream (String fname, String oname) {
		// The stream must already be registered; for an unknown oname the set is null and the call
		// throws.
		AbstractSet<String> sl = outmap.get (oname);
		if (sl.contains(fname)) sl.remove(fname);
		if (sl.isEmpty()) {
			outmap.remove (oname);
			try { outs.get (oname).close(); } catch (Throwable e) {}
			outs.remove (oname);
		}
	}
	public void deregistream (String fname, String iname) {
		AbstractSet<String> sl = inmap.get (iname);
		if (sl.contains(fname)) sl.remove(fname);
		if (sl.isEmpty()) {
			inmap.remove (iname);
			try { ins.get(iname).close(); } catch (Throwable e) {}
			ins.remove(iname);
		}
	}

	public PrintWriter regostream (String fname, String oname) {
		AbstractSet<String> sl = outmap.get(oname);
		if (sl == null) {
			sl = new HashSet<String>();
			outmap.put (oname, sl);
		}
		sl.add(fname);

		PrintWriter out;
		// If no writer exists under oname, a null sink is registered, so the caller always gets a
		// writer.
		if ((out = outs.get(oname)) == null) out = newout(oname, IOFacility.nullout());

		return out;
	}
	public BufferedReader registream (String fname, String iname) {
		AbstractSet<String> sl = inmap.get(iname);
		if (sl == null) {
			sl = new HashSet<String>();
			inmap.put(iname, sl);
		}
		sl.add(fname);

		BufferedReader in;
		// As with outputs, a missing reader is replaced by a null source registered under iname.
		if ((in = ins.get(iname)) == null) in = newin(iname, IOFacility.nullin());

		return in;
	}

	public PrintWriter newout (String oname, OutputStream os) {
		// Auto-flush makes println, printf and format flush at once.
		PrintWriter out = new PrintWriter(os, true);
		PrintWriter o = outs.put(oname, out);
		// put returns the writer previously registered under this name, which is closed so that it
		// is released. On the first registration it is null, and the resulting exception is
		// swallowed.
		try { o.close(); } catch (Throwable e) {}
		return out;
	}
	public PrintWriter newout (String oname, PrintWriter wr) {
		PrintWriter w = outs.put(oname, wr);
		try { w.close(); } catch (Throwable e) {}
		return wr;
	}
	
        public BufferedReader newin (String iname, InputStream is) {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		BufferedReader i = ins.put(iname, in);
		try { i.close(); } catch (Throwable e) {}
		return in;
	}
	public BufferedReader newin (String iname, Reader rd) {
		// An existing BufferedReader is kept as is; any other Reader fails the cast and is
		// wrapped.
		try { rd = (BufferedReader)rd; }
		catch (ClassCastException e) { rd = new BufferedReader(rd); }
		BufferedReader i = ins.put(iname, (BufferedReader)rd);
		try { i.close(); } catch (Throwable e) {}
		return (BufferedReader)rd;
	}

	public void activate(String name)   {
		// An unknown name is silently ignored, because the exception from the null lookup is
		// caught.
		try { iofs.get(name).activate(); }
		catch (Throwable e) {}
	}
	public void deactivate(String name) {
		try { iofs.get(name).deactivate(); }
		catch (Throwable e) {}
	}

	/**
	 * These shortcuts look up fixed facility names and return null if that facility has been
	 * removed with rmf.
	 */
	public static IOFacility stderr() { return IOManager.get().getf("errio"); }
	public static IOFacility stdio()  { return IOManager.get().getf("stdio");  }
	public static IOFacility stddbg() { return IOManager.get().getf("dbgio");  }
}
