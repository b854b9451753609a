/*
 * Reads the file line by line, drops comments and blank lines, splits each line on whitespace, and
 * hands the setting to the configuration manager. For res it builds a CGRA from the resource file,
 * registers it under its id and then computes its fastest mapping. Read failures, and any runtime
 * exception while parsing, are rethrown as IllegalArgumentException naming the file.
 */
package zentaren.application;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import zentaren.application.resource.RParser;
import zentaren.communication.ConfMan;
import zentaren.synth.res.CGRA;

/**
 * Reads a configuration file into the configuration manager.
 * <p>
 * One setting a line: <code>application APP</code>, <code>circuit CLASS</code>,
 * <code>classpath PATH...</code>, <code>res FILE ID</code> or <code>NAME VALUE</code>;
 * <code>#</code> starts a comment.
 */
public class Parser {
	public Parser(String fn, ConfMan cm) throws IllegalArgumentException {
		int n = 0;
		try (BufferedReader in = new BufferedReader(new FileReader(fn))) {
			String line;
			while ((line = in.readLine()) != null) {
				n++;
				int hash = line.indexOf('#');
				if (hash >= 0) line = line.substring(0, hash);
				line = line.trim();
				if (line.equals("")) continue;
				String[] w = line.split("\\s+");
				if (w.length < 2) throw new IllegalArgumentException("No value for " + w[0]);
				switch (w[0]) {
				case "application": cm.application_file(w[1]); break;
				case "circuit": cm.circuit_file(w[1]); break;
				// The remaining words are joined with ':', so "classpath a b" gives "a:b".
				case "classpath": cm.classpath(String.join(":", java.util.Arrays.copyOfRange(w, 1, w.length))); break;
				case "res":
					if (w.length != 3) throw new IllegalArgumentException("res FILE ID expected");
					CGRA cgra = new CGRA(w[2]);
					new RParser(w[1], cgra);
					cm.getCgras().put(cgra.id(), cgra);
					cgra.calculate_fastest();
					break;
				// The name is upper-cased and the value keeps the rest of the line, inner spaces
				// included: "foo 1 2" sets FOO to "1 2".
				default: cm.set(w[0].toUpperCase(), line.substring(w[0].length()).trim());
				}
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read " + fn, e);
		} catch (RuntimeException e) {
			// n counts every line read, blank and comment lines included, so it is the 1-based
			// number of the failing line.
			throw new IllegalArgumentException("Line " + n + " of " + fn, e);
		}
	}
}
