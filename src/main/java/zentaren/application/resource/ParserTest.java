package zentaren.application.resource;

import zentaren.application.IOManager;
import zentaren.synth.res.CGRA;

/**
 * This class parses the resource file simple.cgra into a CGRA object and reports
 * parser errors on the debug output.
 */
public class ParserTest {

	RParser parser;

	public ParserTest() {
		
		IOManager.get().activate("dbgio");

		CGRA cgra = new CGRA("one");
		// Any failure from RParser, including a missing file or a parse error, is printed here and
		// not rethrown, so main still returns normally.
		try {
			parser = new RParser("simple.cgra", cgra);
		} catch (Throwable e) {
			IOManager.stddbg().printf("%s\n", e.getMessage());
			e.printStackTrace(System.err);
		}
	}

	/**
	 * This is the main method to run the resource file parser.
	 * 
	 * @param args
	 *            Not used.
	 */
	public static void main(String[] args) {

		new ParserTest();
		
		return;
	}
	
}
