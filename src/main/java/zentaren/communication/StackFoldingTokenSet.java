package zentaren.communication;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zentaren.components.FunctionalUnit;
import zentaren.components.StackMemory;

/**
 * The token set of one folded bytecode sequence, recorded by the pattern folding token machine
 */
public class StackFoldingTokenSet extends TokenSet {
	private int instRegOffset;
	private boolean extInstRegOffset;
	private StackMemory opStack;

	/**
	 * records one token as the token machine would have buffered it
	 */
	public void add(FunctionalUnit fu, zentaren.communication.Token t) {
		// Copies the token's fields with the unit that would have buffered it.
		tokens.add(new Token(fu, t.getTag(), t.getOperation(), t.getIncrement(), t.getTargetFunctionalUnit(), t.getPort()));
	}

	public void setTagOffset(int tagOffset) {
		this.tagOffset = tagOffset;
	}

	public void setInstRegOffset(int instRegOffset) {
		this.instRegOffset = instRegOffset;
	}

	public int getInstRegOffset() {
		return instRegOffset;
	}

	public void setExtInstRegOffset(boolean extInstRegOffset) {
		this.extInstRegOffset = extInstRegOffset;
	}

	public boolean getExtInstRegOffset() {
		return extInstRegOffset;
	}

	/**
	 * writes the set as a dot graph: a node per token and constant, an edge from each producer to
	 * the tokens of its receiver with the tag of its result
	 */
	public void printAsGraph(PrintStream ps, String name, int index) {
		ps.println("digraph tokenset" + index + " {");
		// to is the tag offset and iro the instruction register offset; +ext marks an extended
		// offset.
		ps.println("\tlabel=\"" + (name + " to=" + tagOffset + " iro=" + instRegOffset + (extInstRegOffset ? "+ext" : "")).trim() + "\";");
		for (int i = 0; i < tokens.size(); i++) {
			zentaren.communication.Token t = tokens.get(i).getTokenWithTag(0);
			ps.println("\tt" + i + " [label=\"" + tokens.get(i).getFunctionalUnit() + "\\nop " + t.getOperation() + " @" + t.getTag() + "\"];");
			if (t.getTargetFunctionalUnit() != null)
				edges(ps, "t" + i, t.getTargetFunctionalUnit(), t.incTag(), t.getPort());
		}
		for (int i = 0; i < constants.size(); i++) {
			Constant c = constants.get(i);
			ps.println("\tc" + i + " [shape=box,label=\"" + c.getValue() + "\"];");
			edges(ps, "c" + i, c.getFunctionalUnit(), c.getTag(), c.getPort());
		}
		ps.println("}");
	}

	private void edges(PrintStream ps, String from, FunctionalUnit fu, long tag, int port) {
		for (int j = 0; j < tokens.size(); j++)
			if (tokens.get(j).getFunctionalUnit() == fu && tokens.get(j).getTokenWithTag(0).getTag() == tag)
				ps.println("\t" + from + " -> t" + j + " [label=\"#" + port + "\"];");
	}

	/**
	 * A word pushed on the operand stack while the set runs, from its producer (a token or a
	 * constant, if it is the only one for its PUSH, or the value of a constant push) to the POP or
	 * READxTOS that takes it (reader); pinned words stay on the stack
	 */
	private static class Word {
		int token = -1, constant = -1, reader = -1;
		Integer value;
		boolean pinned;

		boolean forwarded() {
			// A word is forwarded only when it is not pinned, has a producer or constant value,
			// and has a reader in the set.
			return !pinned && (token >= 0 || constant >= 0 || value != null) && reader >= 0;
		}
	}

	private static final List<Integer> READ = Arrays.asList(StackMemory.POP, StackMemory.READSTOS, StackMemory.READTTOS,
			StackMemory.READFTOS);

	// the one word constant pushes and their values
	private static final Map<Integer, Integer> VALUE = new HashMap<Integer, Integer>();

	static {
		int[] ops = { StackMemory.IPUSH_M1, StackMemory.IPUSH_0, StackMemory.IPUSH_1, StackMemory.IPUSH_2, StackMemory.IPUSH_3,
				StackMemory.IPUSH_4, StackMemory.IPUSH_5 };
		// IPUSH_M1 to IPUSH_5 map to i - 1, which gives -1, 0, 1, ..., 5.
		for (int i = 0; i < ops.length; i++)
			VALUE.put(ops[i], i - 1);
		// Float constants are stored as their int bits, since a stack word is an int.
		VALUE.put(StackMemory.FPUSH_0, Float.floatToIntBits(0.0f));
		VALUE.put(StackMemory.FPUSH_1, Float.floatToIntBits(1.0f));
		VALUE.put(StackMemory.FPUSH_2, Float.floatToIntBits(2.0f));
		// APUSH_NULL folds to the word -1.
		VALUE.put(StackMemory.APUSH_NULL, -1);
	}

	/**
	 * Removes the round trips through the operand stack: a word that one producer of the set sends
	 * to a PUSH and that a POP or READxTOS of the set takes goes straight from the producer to the
	 * receiver of that reader, and the PUSH and the reader are dropped; the value of a constant push
	 * (IPUSH, FPUSH, APUSH_NULL) goes there as a constant. These words stay on the
	 * stack: those taken or moved by other stack operations (DUP, SWAP, POP_BC, buffers), those on
	 * the stack while the stack pointer is used, those sent to a port that gets more than one word
	 * with that tag, and those that would make their producer send its results out of the order of
	 * their tags. The remaining READxTOS read as deep as the words left above them.
	 */
	public void applyFolding(StackMemory opStack) {
		this.opStack = opStack;
		int n = tokens.size();
		FunctionalUnit[] fu = new FunctionalUnit[n];
		zentaren.communication.Token[] t = new zentaren.communication.Token[n];
		for (int i = 0; i < n; i++) {
			fu[i] = tokens.get(i).getFunctionalUnit();
			t[i] = tokens.get(i).getTokenWithTag(0);
		}

		// run the stack tokens on the words pushed by the set; older words are not held
		List<Word> stack = new ArrayList<Word>(), words = new ArrayList<Word>();
		Word[] pushed = new Word[n], taken = new Word[n];
		List<List<Word>> above = new ArrayList<List<Word>>(Collections.nCopies(n, (List<Word>) null));
		int[] older = new int[n];
		for (int i = 0; i < n; i++) {
			if (fu[i] != opStack)
				continue;
			// POP, READSTOS, READTTOS and READFTOS take the word 0 to 3 below the top, so with 3
			// words READTTOS takes index 0; a negative index lies among the older words.
			int op = t[i].getOperation(), at = stack.size() - 1 - READ.indexOf(op);
			int[] effect = stackEffect(op);
			if (READ.contains(op)) {
				// The words above the taken one are kept to compute the reader's new depth.
				above.set(i, new ArrayList<Word>(stack.subList(Math.max(at + 1, 0), stack.size())));
				if (at < 0)
					older[i] = -1 - at;
				else {
					taken[i] = stack.remove(at);
					taken[i].reader = i;
				}
			} else if (op == StackMemory.PUSH || VALUE.containsKey(op)) {
				// A PUSH gets its producer if it has a single one, and a constant push gets its
				// value; either can be forwarded.
				pushed[i] = op == StackMemory.PUSH ? producer(i, fu, t) : new Word();
				pushed[i].value = VALUE.get(op);
				stack.add(pushed[i]);
				words.add(pushed[i]);
			} else if (effect != null) {
				// Other stack operations pin the words they take and put unknown words; older
				// words are not tracked, so taking stops at an empty stack.
				for (int k = 0; k < effect[0] && !stack.isEmpty(); k++)
					stack.remove(stack.size() - 1).pinned = true;
				for (int k = 0; k < effect[1]; k++)
					stack.add(new Word());
			} else { // the stack pointer is used
				// Once the stack pointer is used, no word on the stack can be forwarded.
				for (Word w : stack)
					w.pinned = true;
				stack.clear();
			}
		}
		// A word is also pinned if its reader sends nowhere, or if the reader's receiver port gets
		// more than one word with that tag.
		for (Word w : words)
			if (w.reader >= 0 && (t[w.reader].getTargetFunctionalUnit() == null || senders(t[w.reader], t) != 1))
				w.pinned = true;

		// the receivers of the producers; each unit sends its results in the order of their tags
		long[] dest = new long[n];
		// Each token's result tag; a forwarded producer instead takes its reader's result tag.
		for (int i = 0; i < n; i++)
			dest[i] = t[i].incTag();
		for (Word w : words)
			if (w.forwarded() && w.token >= 0)
				dest[w.token] = t[w.reader].incTag();
		for (int j = 0; j < n; j++)
			for (int k = j + 1; k < n; k++)
				if (fu[j] == fu[k] && dest[j] > dest[k] && t[j].getTargetFunctionalUnit() != null
						&& t[k].getTargetFunctionalUnit() != null) {
					// Pins the word of j if it was forwarded, otherwise that of k; if neither was,
					// the order is left as it is.
					Word w = forwardedFrom(words, j) != null ? forwardedFrom(words, j) : forwardedFrom(words, k);
					if (w != null) { // keep the word on the stack and check again
						w.pinned = true;
						dest[w.token] = t[w.token].incTag();
						// With j = -1 the scan restarts at 0 after the break; each pass pins one
						// more word, so the loop ends.
						j = -1;
						break;
					}
				}

		List<Token> folded = new ArrayList<Token>();
		for (int i = 0; i < n; i++) {
			// The PUSH and the reader of a forwarded word are both dropped.
			if (pushed[i] != null && pushed[i].forwarded() || taken[i] != null && taken[i].forwarded())
				continue;
			int op = t[i].getOperation(), port = t[i].getPort();
			FunctionalUnit target = t[i].getTargetFunctionalUnit();
			Word w = forwardedFrom(words, i);
			// A forwarded producer now sends straight to its reader's receiver and port.
			if (w != null) {
				target = t[w.reader].getTargetFunctionalUnit();
				port = t[w.reader].getPort();
			}
			if (above.get(i) != null) {
				int depth = older[i];
				for (Word a : above.get(i))
					if (!a.forwarded())
						depth++;
				// The new depth counts the older words and the unforwarded words above, so a read
				// is never deeper than before; for example, READTTOS with one of two words above
				// forwarded becomes READSTOS.
				op = READ.get(depth);
			}
			// The increment moves the result to dest, which is the reader's result tag for a
			// forwarded producer.
			folded.add(new Token(fu[i], t[i].getTag(), op, (int) (dest[i] - t[i].getTag()), target, port));
		}
		tokens = folded;

		for (Word w : words)
			if (w.forwarded()) {
				zentaren.communication.Token r = t[w.reader];
				if (w.constant >= 0)
					constants.set(w.constant, new Constant(r.getTargetFunctionalUnit(), constants.get(w.constant).getValue(), r.getPort(), r.incTag()));
				if (w.value != null)
					constants.add(new Constant(r.getTargetFunctionalUnit(), w.value, r.getPort(), r.incTag()));
			}
		// the token machine sends the constants one after the other
		constants.sort(Comparator.comparingLong(Constant::getTag));
	}

	/**
	 * the word of the PUSH i, with its producer if a single token or constant sends to port 1 of
	 * the operand stack with the tag of the PUSH and no other stack token takes a word with that tag
	 */
	private Word producer(int i, FunctionalUnit[] fu, zentaren.communication.Token[] t) {
		Word w = new Word();
		long tag = t[i].getTag();
		int count = 0, port = Port.UNSPECIFIED;
		for (int j = 0; j < t.length; j++) {
			int op = t[j].getOperation();
			// Another stack write with the same tag makes the producer ambiguous, so the word gets
			// none.
			if (j != i && fu[j] == opStack && t[j].getTag() == tag
					&& (op == StackMemory.PUSH || op == StackMemory.WRITEADDRESS || op == StackMemory.BURSTWRITE))
				return new Word();
			if (t[j].getTargetFunctionalUnit() == opStack && t[j].incTag() == tag) {
				w.token = j;
				port = t[j].getPort();
				count++;
			}
		}
		for (int j = 0; j < constants.size(); j++)
			if (constants.get(j).getFunctionalUnit() == opStack && constants.get(j).getTag() == tag) {
				w.constant = j;
				port = constants.get(j).getPort();
				count++;
			}
		// Exactly one sender, and it must send to port 1.
		return count == 1 && port == 1 ? w : new Word();
	}

	/**
	 * the number of tokens and constants that send to the receiver port of r with its result tag
	 */
	private int senders(zentaren.communication.Token r, zentaren.communication.Token[] t) {
		int count = 0;
		for (zentaren.communication.Token s : t)
			if (s.getTargetFunctionalUnit() == r.getTargetFunctionalUnit() && s.getPort() == r.getPort() && s.incTag() == r.incTag())
				count++;
		for (Constant c : constants)
			if (c.getFunctionalUnit() == r.getTargetFunctionalUnit() && c.getPort() == r.getPort() && c.getTag() == r.incTag())
				count++;
		return count;
	}

	private static Word forwardedFrom(List<Word> words, int token) {
		for (Word w : words)
			if (w.forwarded() && w.token == token)
				return w;
		return null;
	}

	/**
	 * the words taken and put by the other stack operations that do not use the stack pointer, null
	 * for the others
	 */
	private static int[] stackEffect(int op) {
		// Returns {words taken, words put}: DUP_X1, for example, takes 2 and puts 3.
		switch (op) {
		case StackMemory.PUSHIBUFFER:
			return new int[] { 0, 1 };
		case StackMemory.LPUSH_0:
		case StackMemory.LPUSH_1:
		case StackMemory.DPUSH_0:
		case StackMemory.DPUSH_1:
		case StackMemory.PUSHLBUFFER:
			return new int[] { 0, 2 };
		case StackMemory.POP_BC:
		case StackMemory.BUFFERITOS:
			return new int[] { 1, 0 };
		case StackMemory.POP2_BC:
		case StackMemory.BUFFERLTOS:
			return new int[] { 2, 0 };
		case StackMemory.DUP:
			return new int[] { 1, 2 };
		case StackMemory.DUP_X1:
			return new int[] { 2, 3 };
		case StackMemory.DUP_X2:
			return new int[] { 3, 4 };
		case StackMemory.DUP2:
			return new int[] { 2, 4 };
		case StackMemory.DUP2_X1:
			return new int[] { 3, 5 };
		case StackMemory.DUP2_X2:
			return new int[] { 4, 6 };
		case StackMemory.SWAP:
			return new int[] { 2, 2 };
		default:
			return null;
		}
	}

	/**
	 * @return the number of tokens for the operand stack
	 */
	public int countStackOperations() {
		// Counts after applyFolding, when the folded PUSH and read tokens are gone.
		int count = 0;
		for (Token t : tokens)
			if (t.getFunctionalUnit() == opStack)
				count++;
		return count;
	}
}
