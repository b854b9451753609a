/*
 * Decides how many leading instructions of a sequence fold together. It checks each prefix of
 * their genericity types against a set of allowed sequences read from a file named in the
 * configuration.
 */
package zentaren.components;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zentaren.communication.Core;

public class GenericWhitelistDetector extends PatternFoldingJavaTokenMachine.PatternDetector {

	private Set<List<Integer>> WHITELIST;
	
	/**
	 * Each non-blank line becomes one entry of whitespace-separated integers, so "3 1 4" gives [3,
	 * 1, 4]. A missing file prints a message and yields an empty set, and a non-numeric word
	 * throws NumberFormatException.
	 */
	static Set<List<Integer>> makeWhitelist(String whitelistFile) {
		
		Set<List<Integer>> whitelist = new HashSet<>();

		System.out.println("[generic folding sequence whitelist] whitelist file is '" + whitelistFile + "'");
        
		try {
			BufferedReader file = new BufferedReader(new FileReader(whitelistFile));
			try {
				String line;
				while ((line = file.readLine()) != null) {
					if (line.trim().isEmpty()) // empty line? skip.
						continue;
					List<Integer> genericity = new ArrayList<Integer>(); 
					for (String s : line.trim().split("\\s+")) {
						genericity.add(Integer.parseInt(s));
					}
					whitelist.add(genericity);
				} 
			} finally {
				file.close();
			}
		} catch (FileNotFoundException fe) {
			System.out.println("[generic folding sequence whitelist] file not found '" + whitelistFile + "'");
		} catch (IOException ioe) {
			System.out.println(ioe);
		}
		return whitelist;
	}
	
	public GenericWhitelistDetector(Core c) {
		super(c);
		// The file path is the second whitespace-separated word of PATTERN_DETECTOR, so a value
		// with only one word throws ArrayIndexOutOfBoundsException.
		String[] patternDetectorArguments = ((String) c.cf().getv("PATTERN_DETECTOR")).split("\\s+");
		WHITELIST = makeWhitelist(patternDetectorArguments[1]);
	}

	@Override
	protected int getFoldingTypeOf(byte codebyte) {
		return JavaTokenMachine.getGenericityType(codebyte);
	}
	
	@Override
	protected void detectSequenceType() {
		int[] ft = instFoldingType; 
		List<Integer> genericity = new ArrayList<Integer>();
		// length becomes that of the longest whitelisted prefix
		length = 1;
		// Example: types [3, 1, 4] with the whitelist {[3], [3, 1, 4]} give length 3. With only
		// {[3, 1]} the length is 2, and with no match it stays 1.
		for (int i = 0; i < ft.length; ++i) {
			genericity.add(ft[i]);
			if (WHITELIST.contains(genericity)) {
				length = i+1;
			}
		}
	}
}
