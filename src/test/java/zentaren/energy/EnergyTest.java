/*
 * Checks the energy total a run prints on the energy facility. total reads the number after
 * "energy: Energy consumption:" and fails if it is missing. The tests compare totals across
 * programs, synthesis and edited settings, and one drives an EnergyManager directly. sumWith runs
 * the simulator in a separate JVM whose working directory is a temporary copy of
 * energy_configurations/ with one text replacement, so a test can change a setting without
 * touching the real files.
 */
package zentaren.energy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import zentaren.application.Main;
import zentaren.application.Programs;
import zentaren.application.Shell;
import zentaren.communication.Core;
import zentaren.communication.DataPacket;

/**
 * The energy estimation of a run, printed on the energy facility at its end.
 */
public class EnergyTest {
	private static final String SUM = "config config examples/sum.cfg";

	/** the total the run printed */
	private static double total(String out) {
		Matcher m = Pattern.compile("energy: Energy consumption: (\\S+)\n").matcher(out);
		assertTrue(out, m.find());
		return Double.parseDouble(m.group(1));
	}

	/**
	 * runs examples/Sum.java in a new simulator whose working directory holds a copy of
	 * energy_configurations/ with the text FROM in FILE (if not null) replaced by TO; returns what it printed
	 */
	private static String sumWith(String file, String from, String to) throws Exception {
		File dir = Files.createTempDirectory("energy").toFile();
		Path conf = Files.createDirectory(dir.toPath().resolve("energy_configurations"));
		// Every file is copied; only the one named by file is edited, and a null file matches
		// none, which gives an unchanged copy.
		for (File f : new File("energy_configurations").listFiles()) {
			String text = Files.readString(f.toPath());
			Files.writeString(conf.resolve(f.getName()), f.getName().equals(file) ? text.replace(from, to) : text);
		}
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), Main.class.getName())
				.directory(dir).redirectErrorStream(true).start();
		// The class path is made absolute because the child runs in the temporary directory.
		String cp = new File("target/examples").getAbsolutePath() + ":" + new File("target/runtime").getAbsolutePath();
		p.getOutputStream().write(String.join("\n", "config application Sum", "config circuit zentaren.application.JavaSimulatorCircuit",
				"config classpath " + cp, "io deactivate", "io activate energy", "run").getBytes());
		p.getOutputStream().close();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	@Test
	public void twiceTheWorkConsumesMore() throws Exception {
		Shell.start();
		double once = total(Shell.run(SUM, "io deactivate", "io activate energy", "run"));
		assertTrue(once > 0);
		Shell.start();
		String cp = Programs.compile("SumTwice", "target/runtime:target/examples") + ":target/examples:target/runtime";
		String out = Shell.run(SUM, "config application SumTwice", "config classpath " + cp, "io deactivate", "io activate appio energy", "run");
		assertTrue(out, out.startsWith("55\n42\n8\n5.5\n1.5\n81\n55\n"));
		assertTrue(out, total(out) > once);
	}

	@Test
	public void aSynthesizedUnitIsCounted() {
		Shell.start();
		double plain = total(Shell.run(SUM, "io deactivate", "io activate energy", "run"));
		Shell.start();
		double synth = total(Shell.run("config config examples/sum-synth.cfg", "io deactivate", "io activate energy", "run"));
		assertTrue(synth + " " + plain, synth != plain);
	}

	@Test
	public void defaultZeroModeGivesZero() throws Exception {
		// A delta of 0 asks for exactly zero.
		assertEquals(0, total(sumWith("energyconfiguration_settings", "default_zero_mode=false", "default_zero_mode=true")), 0);
	}

	@Test
	public void moduleFocusCountsOnlyThatUnit() throws Exception {
		double all = total(sumWith(null, null, null));
		// The flag is turned on and a second line naming the unit is added right after it.
		double ialu = total(sumWith("energyconfiguration_settings", "module_focus=false",
				"module_focus=true\nmodule_to_focus_on=zentaren.components.IALU"));
		assertTrue(ialu + " of " + all, ialu > 0 && ialu < all);
	}

	/** a bus with data on it adds its active_N_slaves share to its static share, counted once */
	@Test
	public void aBusyBusAddsItsDynamicShare() {
		Core core = Shell.start();
		Shell.run(SUM, "io deactivate", "run");
		EnergyManager energy = new EnergyManager();
		energy.startup(core.fuman(), core.busman());
		// After a run, with no data on any bus, this gives the base consumption of the units and
		// buses.
		double free = energy.updateEnergyConsumption(core.fuman(), core.busman());
		core.busman().getParallelBusStructures().get(0).writeBus(new DataPacket(0, 0, null, 0));
		// Writing one packet to the first parallel bus must add exactly 0.5, within 1e-9.
		assertEquals(0.5, energy.updateEnergyConsumption(core.fuman(), core.busman()) - free, 1e-9);
	}

	@Test
	public void aMissingKeyIsReportedAndTheRunGoesOn() throws Exception {
		// Removing the line drops the ADD_32BIT key from the IALU file, so the simulator must
		// report it and still print a positive total.
		String out = sumWith("zentaren.components.IALU", "\nADD_32BIT=1.0", "");
		assertTrue(out, out.contains("Missing key in load Config energy_configurations/zentaren.components.IALU\n"));
		assertTrue(out, total(out) > 0);
	}
}
