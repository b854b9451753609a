/*
 * Decides how many instructions fold together by checking raw byte prefixes of the current
 * sequence against a whitelist. The list is read once in the constructor from the file named by
 * the second word of the PATTERN_DETECTOR setting. Each non-empty line of that file holds an even
 * number of hex digits forming one byte sequence. parseInstructions keeps the instruction bytes so
 * that detectSequenceType can test their prefixes against the set.
 */
package zentaren.components;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.TreeSet;

import zentaren.communication.Core;

public class WhitelistDetector extends PatternFoldingJavaTokenMachine.PatternDetector {

	private static int FOLDING_TYPE_WHATEVER = 1;

	private Set<ByteBuffer> WHITELIST;

	static Set<ByteBuffer> makeWhitelist(String whitelistFile) {
		// A TreeSet of ByteBuffer compares remaining bytes, so lookups match by content.
		Set<ByteBuffer> whitelist = new TreeSet<ByteBuffer>();
		System.out.println("[folding sequence whitelist] whitelist file is '" + whitelistFile + "'");
		try {
			BufferedReader file = new BufferedReader(new FileReader(whitelistFile));
            try {
                while (true) {
                    String line = file.readLine();
                    if (line == null) break;
                    if (line.trim().length() == 0) continue; // empty line? skip.
                    line = line.trim();
                    if (line.length() % 2 != 0) { // uneven number of digits in line? ignore.
                        System.out.println("[folding sequence whitelist] line '" + line
                            + "' is invalid (odd number of digits), will be ignored");
                        continue;
                    }
                    byte[] sequence = new byte[line.length() / 2];
                    boolean invalid = false;
                    // Two digits make one byte, high digit first: 0a1b gives 0x0a and 0x1b.
                    for (int i = 0; i < line.length(); i += 2) {
                        int high = Character.digit(line.charAt(i), 16);
                        int low = Character.digit(line.charAt(i+1), 16);
                        if (high < 0 || high > 15 || low < 0 || low > 15) { // invalid characters in line? ignore.
                            System.out.println("[folding sequence whitelist] line '" + line
                                + "' contains invalid charactes, will be ignored");
                            invalid = true;
                            break;
                        }
                        sequence[i/2] = (byte)((high << 4) | low);
                    }
                    if (!invalid)
					    whitelist.add(ByteBuffer.wrap(sequence));
                }
            } finally {
                file.close();
            }
		} catch (FileNotFoundException fe) {
			// A missing file leaves the set empty, so every detection yields length 1.
			System.out.println("[folding sequence whitelist] file not found '"
				+ whitelistFile + "'");
		} catch (IOException ioe) {
			System.out.println(ioe);
		}
		return whitelist;
	}

	public WhitelistDetector(Core c) {
		super(c);
        // The setting must hold at least two whitespace-separated words; the first is not used
        // here.
        String[] patternDetectorArguments = ((String)c.cf().getv("PATTERN_DETECTOR")).split("\\s+");
		WHITELIST = makeWhitelist(patternDetectorArguments[1]);
	}

	@Override
	protected int getFoldingTypeOf(byte codebyte) {
		// Every byte gets the same type, so only the whitelist decides the length.
		return FOLDING_TYPE_WHATEVER;
	}

	/* detectSequenceType() sets 'length' to the number of instructions of the
	 * longest leading part of the current instruction sequence whose bytes are
	 * listed in WHITELIST, or to 1 if none is listed */

	@Override
	protected void detectSequenceType() {
		length = 1;
		int j = 0;
		for (int i = 0; i < instSkip.length && instFoldingType[i] != FOLDING_TYPE_NONE; i++) {
			j += instSkip[i];
			// Wrapping with offset 0 and length j exposes exactly the first j bytes. With
			// instruction lengths 1, 2 and 1, the tested prefixes are 1, 3 and 4 bytes long.
			if (WHITELIST.contains(ByteBuffer.wrap(instReg, 0, j))) {
				length = i + 1;
			}
		}
	}

    byte[] instReg;
    int limit;

    @Override protected void parseInstructions(byte[] instReg, int limit) {
        this.instReg = instReg;
        this.limit = limit;
        super.parseInstructions(instReg, limit);
    }
}
