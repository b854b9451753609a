package zentaren.application;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * An output/input channel of the simulator that can be switched on and off
 * and that optionally starts its lines with a tag and the caller's source position.
 */
public class IOFacility {
	private PrintWriter out;
	private String oname, iname;
	private boolean special;
	private boolean active = true;
	private boolean prefixed = false;
	private String prefix = null;
	private boolean linestart = true;

	public IOFacility() {
		// Writes to standard output and flushes on println; there is no tag and no source
		// position.
		this(new PrintWriter(System.out, true), null, "stdout", "stdin", false);
	}

	public IOFacility(PrintWriter out, BufferedReader in, String oname, String iname, Boolean special) {
		this.out = out;
		this.oname = oname;
		this.iname = iname;
		// special is unboxed here, so it must not be null.
		this.special = special;
	}

	/** a stream discarding everything written to it */
	public static OutputStream nullout() { return OutputStream.nullOutputStream(); }
	/** a stream that is always at its end */
	public static InputStream nullin() { return InputStream.nullInputStream(); }

	public boolean active() { return active; }
	public void activate() { active = true; }
	public void deactivate() { active = false; }
	public boolean prefixed() { return prefixed; }
	public void prefixed(boolean p) { prefixed = p; }
	public void setPrefix(String p) { prefix = p; }
	public boolean special() { return special; }
	public String oname() { return oname; }
	public String iname() { return iname; }
	public PrintWriter writer() { return out; }

	/* writes s, starting each new line with the prefixes */
	private void emit(String s) {
		// While inactive, everything is dropped and linestart is left unchanged, so the next
		// active write continues the line it was in.
		if (!active) return;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// Prefixes go before the first character of a line, not after its newline, so empty
			// lines get none: with prefix "fu", "a\n\nb" gives "fu: a\n\nfu: b".
			if (linestart && ch != '\n') {
				if (prefix != null) b.append(prefix).append(": ");
				if (prefixed) b.append(source()).append(' ');
				linestart = false;
			}
			b.append(ch);
			if (ch == '\n') linestart = true;
		}
		out.print(b);
		// Flushes after each write, because print does not trigger the writer's autoflush.
		out.flush();
	}

	/* source position of the first caller outside this class */
	private String source() {
		// The first frame belongs to source itself; skipping every IOFacility frame leaves the
		// caller of print, printf or println. The result is empty if no other frame is found.
		for (StackTraceElement e : new Throwable().getStackTrace())
			if (!e.getClassName().equals(IOFacility.class.getName()))
				return "(" + e.getFileName() + ":" + e.getLineNumber() + ")";
		return "";
	}

	public void printf(String fmt, Object... args) { emit(String.format(fmt, args)); }
	public void print(Object o) { emit(String.valueOf(o)); }
	public void println() { emit("\n"); }
	public void println(Object o) { emit(o + "\n"); }
}
