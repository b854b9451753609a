/*
 * Pairs a token type and optional text from PToken with the input line it was lexed on, so parser
 * error messages can name that line.
 */
package zentaren.application.resource;

import java.util.Formatter;

import zentaren.application.PToken;

public class RPToken extends PToken<RPTokenType> {
	
	private int line;
	
	public RPToken(RPTokenType t, int line) {
		super(t);
		this.line = line;
	}
	
	public RPToken(RPTokenType t, String v, int line) {
		super(t, v);
		this.line = line;
	}

    public String toString() {
        Formatter f = new Formatter();
        try {
            // With an empty value only the type prints; otherwise the type and value are joined by
            // a colon.
            if(value().equals("")) return f.format("%s", type()).toString();
            return f.format("%s : %s", type(), value()).toString();
        } finally {
            f.close();
        }
    }
	
	public int line() { return this.line; }
}
