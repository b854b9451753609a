package zentaren.application.resource;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zentaren.synth.hw.Instruction;
import zentaren.synth.res.CGRA;
import zentaren.synth.res.Operator;
import zentaren.synth.res.PE;
import zentaren.synth.res.Port;

/**
 * This class implements the resource representation specification parser.
 */
public class RParser {

	/* Number of open parenthesis within a list */
	private Integer inlist_count = new Integer(0);
	
	/* Indicator whether this string token is spread across multiple lines */
	private boolean instring;
	
	/* Buffer to keep track of values occurring in more than one line of input */
	private String strbuf;
	
	/**
	 * Represents the possible states of this parser
	 */
	private enum State {
		S, OUTERLIST, LISTSTART, CONNLIST, CONNLISTID, LISTEND,
		OUTERKEYWORD, PORTLIST,	PORTLISTID, IDLIST, IDLISTID, RLIST, RLISTID,
		COMMENT, VALUE;
	}
	
	/*
	 * The following are the string values of the keywords used in the
	 * configuration files
	 */
	private static final HashMap<String, RPTokenType> keywords;
	
	static {
		keywords = new HashMap<String, RPTokenType>();
		keywords.put("defop", RPTokenType.HWDEF);
		keywords.put("defpe", RPTokenType.RESDEF);
		keywords.put("defgrp", RPTokenType.GRPDEF);
		keywords.put("defimpl", RPTokenType.IMPLDEF);
		keywords.put("set", RPTokenType.VARDEF);
		
		keywords.put("port", RPTokenType.PORT); 
		keywords.put("in", RPTokenType.DIR);
		keywords.put("out", RPTokenType.DIR);
		
		keywords.put("defconn", RPTokenType.CONNDEF);
		keywords.put("nil", RPTokenType.NIL);
		keywords.put("comment", RPTokenType.COMMENT);
		keywords.put("'", RPTokenType.QUOTE);
	}
	
	/*
	 * Target CGRA that receives the parsed processing elements and variables
	 */
	private CGRA cgra;
	
	/* Current parser line */
	private int lineNumber;
	
	public RParser(String fn, CGRA cgra) throws IllegalArgumentException {
		
		this.cgra = cgra;
		this.strbuf = "";
		this.lineNumber = 0;
		
		String line = null;
		List<RPToken> lexems = new ArrayList<RPToken>();
		
		try {
			BufferedReader in = new BufferedReader(new FileReader(fn));
			try {
				while(in.ready()) {
					try {
						// Extract line-wise into strings
						line = in.readLine();
						lineNumber++;
						// Lex the tokens and add to the list of tokens already read
						lexems.addAll(lex(line));
					} catch (IOException ioe) {
						throw new IllegalArgumentException("File could not be read", ioe);
					}
				}
				// A string still open at end of file is rejected before parsing starts.
				if(instring) throw new IllegalArgumentException("Premature end of file. Ended parsing string value");
				try {
					parse(lexems);
				} catch(Throwable e) {
					// This also catches runtime exceptions such as running out of tokens, so every
					// parse failure surfaces as IllegalArgumentException.
					throw new IllegalArgumentException("Parser error: " + e.getMessage(), e);
				}
			} finally {
				in.close();
			}
		} catch (FileNotFoundException fnfe) {
			throw new IllegalArgumentException("File not found", fnfe);
		} catch (IOException e) {
			throw new IllegalArgumentException("File could not be closed", e);
		}
	}
	
	/**
	 * Empty text between two delimiters yields no token. A keyword must stand alone, so "'" is
	 * QUOTE only when separated.
	 */
	private void match_tok(String tok, List<RPToken> toks) {
		if(tok.length() > 0)
			if(keywords.containsKey(tok))
				toks.add(new RPToken(keywords.get(tok), tok, lineNumber));
			else
				toks.add(new RPToken(RPTokenType.VALUE, tok, lineNumber));
	}
	
	/**
	 * Lexes the current line into a list of tokens
	 * 
	 * @param line
	 * @return
	 */
	private List<RPToken> lex(String line) throws IllegalArgumentException {
		List<RPToken> toks = new ArrayList<RPToken>();
		int idx = 0;
		int tidx = 0;
		
		// Buffered text is kept only while a string from an earlier line is still open.
		if(!instring) strbuf = "";
		for(idx = 0; idx < line.length(); idx++) {
			if(!instring)
				switch(line.codePointAt(idx)) {
				case ' ':
				case '\t':
					match_tok(line.substring(tidx, idx), toks);
					tidx = idx+1;
					break;
				// ';' starts a comment that runs to the end of the line; the pending token is
				// flushed first.
				case ';':
					match_tok(line.substring(tidx, idx), toks);
					return toks;
				case '(':
					match_tok(line.substring(tidx, idx), toks);
					tidx = idx+1;
					inlist_count++;
					toks.add(new RPToken(RPTokenType.LISTSTART, lineNumber));
					break;
				case ')':
					match_tok(line.substring(tidx, idx), toks);
					tidx = idx+1;
					inlist_count--;
					toks.add(new RPToken(RPTokenType.LISTEND, lineNumber));
					break;
				// Inside a string only '"' is special, so spaces, parentheses and ';' are kept as
				// text.
				case '"':
					match_tok(line.substring(tidx, idx), toks);
					tidx = idx+1;
					instring = true;
					toks.add(new RPToken(RPTokenType.STRINGSTART, lineNumber));
					break;
				}
			else switch(line.codePointAt(idx)) {
					case '"':
					// A quoted string always yields STRINGSTART, one VALUE (possibly empty) and
					// STRINGEND, e.g. "a b" gives VALUE "a b".
					toks.add(new RPToken(RPTokenType.VALUE, strbuf + line.substring(tidx, idx), lineNumber));
					strbuf = "";
					tidx = idx+1;
					instring = false;
					toks.add(new RPToken(RPTokenType.STRINGEND, lineNumber));
					break;
				}
		}
		// A string still open at line end keeps the rest of the line plus a newline, so "ab on one
		// line and cd" on the next give VALUE "ab\ncd".
		if(instring) strbuf += line.substring(tidx, idx) + "\n";
		else
			match_tok(line.substring(tidx, idx), toks);
		
		return toks;
	}
	
	/**
	 * Parses the next element pointed to by the current position and simply returns it.
	 * This can be used for processing parser parts of simple elements used for configuration
	 * and not for defining resource types.
	 * 
	 * @param tokens
	 * @return
	 */
	private Number parse_numeric(List<RPToken> tokens) throws IllegalArgumentException {
		RPToken tok = tokens.remove(0);
		if(tok.type() != RPTokenType.VALUE)
			throw new IllegalArgumentException("LINE " + tok.line() + ": Numeric expected");
		else try {
			Number res;
			// A dot selects BigDecimal, otherwise BigInteger: "1.5" and "15" parse, "0x10" is
			// rejected.
			if(tok.value().indexOf(".") >= 0) res = new BigDecimal(tok.value());
			else res = new BigInteger(tok.value());
			
			return res;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("LINE " + tok.line() + ": Unparseable numeric value: " + tok.value());
		}
	}
	
	private Integer parse_integral(List<RPToken> tokens) throws IllegalArgumentException {
		RPToken tok = tokens.remove(0);
		if(tok.type() != RPTokenType.VALUE)
			throw new IllegalArgumentException("LINE " + tok.line() + ": Numeric expected");
		else try {
			// Integer.decode also takes hex and octal: "0x10" and "020" both give 16. Values
			// outside int range are rejected.
			return Integer.decode(tok.value());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("LINE " + tok.line() + ": Unparseable integral numeric value: " + tok.value());
		}
	}
	
	private String parse_id(List<RPToken> tokens) throws IllegalArgumentException {
		RPToken tok = tokens.remove(0);
		if(tok.type() != RPTokenType.VALUE)
			throw new IllegalArgumentException("LINE " + tok.line() + ": ID expected");
		else try {
			// Text that decodes as an int cannot be an ID, e.g. "12" or "0x1f"; "1.5" passes.
			Integer.decode(tok.value());
			throw new IllegalArgumentException("LINE " + tok.line() + ": ID expected. Got numeric.");			
		} catch (NumberFormatException e) {
			return tok.value(); 
		}
	}
	
	private String parse_any(List<RPToken> tokens) {
		RPToken tok = tokens.remove(0);
		if(tok.type() == RPTokenType.VALUE) return tok.value();
		else if(tok.type() != RPTokenType.STRINGSTART) 
			throw new IllegalArgumentException("LINE " + tok.line() + ": VALUE type expected");
		
		tok = tokens.remove(0);
		if(tok.type() != RPTokenType.VALUE) {
			if(tok.type() != RPTokenType.STRINGEND)
				throw new IllegalArgumentException("LINE " + tok.line() + ": String argument expected");
			return "";
		}
		
		String res = tok.value();
		
		tok = tokens.remove(0);
		if(tok.type() != RPTokenType.STRINGEND)
			throw new IllegalArgumentException("LINE " + tok.line() + ": End of string argument expected");
		
		return res;
	}
	
	private String parse_docstring(List<RPToken> tokens) throws IllegalArgumentException {
		RPToken tok = tokens.get(0);
		// The docstring is optional: without a leading STRINGSTART nothing is consumed and "" is
		// returned.
		if(tok.type() != RPTokenType.STRINGSTART) return "";
		
		tokens.remove(0);
		
		tok = tokens.remove(0);
		if(tok.type() != RPTokenType.VALUE) {
			if(tok.type() != RPTokenType.STRINGEND)
				throw new IllegalArgumentException("LINE " + tok.line() + ": String argument expected");
			return "";
		}
		
		String res = tok.value();
		
		tok = tokens.remove(0);
		if(tok.type() != RPTokenType.STRINGEND)
			throw new IllegalArgumentException("LINE " + tok.line() + ": End of string argument expected");
		
		return res;
	}
	
	/**
	 * Parses a PortDir token returning the direction (IN/OUT) as given in the input.
	 * 
	 * @param tokens
	 * @return PortDir
	 */
	private Port.PortDir parse_dir(List<RPToken> tokens) throws IllegalArgumentException {
		RPToken tok = tokens.remove(0);
		if(tok.type() != RPTokenType.DIR)
			throw new IllegalArgumentException("LINE " + tok.line() + ": Port direction expected");
		
		try {
			// Enum.valueOf matches the constant name exactly, case included. The lexed "in" or
			// "out" must equal a PortDir constant name, otherwise it is reported as unknown.
			return Enum.valueOf(Port.PortDir.class, tok.value());
		} catch (Throwable e) {
			throw new IllegalArgumentException("LINE " + tok.line() + ": Unknown port direction: " + tok.value());
		}
	}

	/**
	 * Parses a value token returning the optype string as given in the input.
	 * 
	 * @param tokens
	 * @return
	 */
	private String parse_optype(List<RPToken> tokens) throws IllegalArgumentException {
		RPToken tok = tokens.remove(0);
		// Unlike parse_id, numeric text is accepted here.
		if(tok.type() != RPTokenType.VALUE)
			throw new IllegalArgumentException("LINE " + tok.line() + ": ID expected");
		
		return tok.value();
	}
	
	/**
	 * Parses an operator alias of a PE and adds it to the given set.
	 * 
	 * @param ops
	 * @param tokens
	 * @return
	 * @throws IllegalArgumentException
	 */
	private Set<String> parse_pe_op(Set<String> ops, List<RPToken> tokens) throws IllegalArgumentException {
		RPToken tok = tokens.remove(0);
		if(tok.type() != RPTokenType.VALUE)
			throw new IllegalArgumentException("LINE " + tok.line() + ": VALUE expected got " + tok.type());
		
		// Returns the same set it was given; repeated aliases collapse.
		ops.add(tok.value());
		return ops;
	}

	/**
	 * Instantiates an instruction implementation defined in the configuration.
	 * 
	 * @param id
	 * @param docstring
	 * @param cls
	 * @return
	 * @throws IllegalArgumentException
	 */
	@SuppressWarnings("unchecked")
	private Instruction load_instr(String id, String docstring, String cls) throws IllegalArgumentException {
		try {
			// The named class needs a public (String, String) constructor, called with id and
			// docstring. Any failure, including one thrown by that constructor, is wrapped.
			Class<Instruction> icl = (Class<Instruction>) Class.forName(cls);
			Constructor<Instruction> ic = icl.getConstructor(String.class, String.class);
			return ic.newInstance(id, docstring);
		} catch (Throwable e) {
			throw new IllegalArgumentException("Could not load hardware instruction: " + cls, e);
		}
	}
	
	/**
	 * Collects the aliases used in a group definition, i.e. only those that are groups 
	 * themselves, in order to resolve the group to a list of operation aliases.
	 * 
	 * @param groups
	 * @param group
	 * @return
	 */
	private Set<String> group_set(Map<String, Set<String>> groups, String group) {
		
		Set<String> gl = groups.get(group);
		Set<String> res = new HashSet<String>();
		if(gl == null) return res;
		// Only members that are groups themselves are kept, giving the graph used for cycle
		// checks; an unknown group has no edges.
		for(String g : gl) if(groups.containsKey(g)) res.add(g);

		return res;
	}
	
	/**
	 * Recursively resolves a group to the set of operation aliases it contains,
	 * caching the result for each group in opset.
	 * 
	 * @param groups
	 * @param group
	 * @param opset
	 * @return
	 */
	private Set<String> op_set(Map<String, Set<String>> groups, String group, Map<String, Set<String>> opset) {
		
		Set<String> gs;
		// Results are cached in opset. Recursion ends only because cycles were rejected
		// beforehand.
		if((gs = opset.get(group)) != null) return gs;
		
		gs = new HashSet<String>();
		for(String g : groups.get(group)) {
			// Members that are not groups are taken as operation aliases.
			if(!groups.containsKey(g)) gs.add(g);
			else gs.addAll(op_set(groups, g, opset));
		}
		opset.put(group, gs);
		return gs;
	}
	
		
	private Integer hash_pair(int m, int n) {
		// Shifts bind tighter than ^, e.g. hash_pair(1, 2) = (0 ^ 32) ^ 2 = 34.
		return (m & 0xf8000000) >> 27 ^ m << 5 ^ n;
	}
	
	/* h holds the groups on the path to group: one of them met again closes a cycle */
	private boolean find_cycle(String group, Map<String, Set<String>> groups, Set<Integer> h) {
		// Every name reached must be a key of groups; group_set only yields such names.
		Integer p = hash_pair(group.hashCode(), groups.get(group).hashCode());
		if(!h.add(p))
			return true;
		for(String g : groups.get(group))
			if(find_cycle(g, groups, h)) return true;
		// Removal on return keeps h to the current path, so a group reached by two branches
		// (a→b→d, a→c→d) is not taken as a cycle.
		h.remove(p);
		return false;
	}
	
	/**
	 * Table-driven S-expression parser: pending states sit on a stack and run in pop order, so
	 * each case pushes them in reverse. Running out of tokens makes remove(0) or get(0) throw; the
	 * constructor reports that as a parser error.
	 */
	private void parse(List<RPToken> tokens) throws IllegalArgumentException {
		
		LinkedList<State> sl = new LinkedList<State>();
		List<RPToken> toks = tokens;
		State st = State.S;
		RPToken tok = null;
		boolean fini = false;
		
		Operator op = null;
		PE pe = null;
		Instruction i = null;
		Set<String> group = null;
		Map<String,Operator> ops = new HashMap<String,Operator>();
		Map<String,Set<String>> groups = new HashMap<String,Set<String>>();
		Map<String,PE> pes = new HashMap<String,PE>();
		Map<String,Set<String>> pe_ops = new HashMap<String,Set<String>>();
		Map<String,Set<Operator>> instr_used = new HashMap<String,Set<Operator>>();
		Map<String,Instruction> op_instr = new HashMap<String,Instruction>();
		
		for(;;) {
			switch(st) {
			case S: // Begin of an S-expression parse
				if(toks.size() == 0) {
					fini = true;
					break;
				}
				// These run as LISTSTART, OUTERLIST, LISTEND, then S again for the next top-level
				// form; an empty token list ends parsing.
				sl.push(State.S);
				sl.push(State.LISTEND);
				sl.push(State.OUTERLIST);
				sl.push(State.LISTSTART);
				break;
				
			case LISTSTART:
				tok = toks.remove(0);
				if(tok.type() != RPTokenType.LISTSTART)
					throw new IllegalArgumentException("LINE: " + tok.line() + " List start expected " + tok.type());
				else if(toks.get(0).type() == RPTokenType.COMMENT) {
					toks.remove(0);
					sl.push(State.COMMENT);
				}
				break;

			case COMMENT:
				// The opening parenthesis is already consumed, hence parens starts at 1; nested
				// lists inside the comment are skipped up to its matching close.
				for(int parens = 1; parens > 0;) {
					if(toks.size() == 0) throw new IllegalArgumentException("Premature end of input");
					tok = toks.remove(0);
					if(tok.type() == RPTokenType.LISTSTART) parens++;
					else if(tok.type() == RPTokenType.LISTEND) parens--;
				}
				// Only a top-level comment may end the input. Elsewhere LISTSTART is pushed so the
				// list the comment stood in front of is still read.
				if(toks.size() == 0 && sl.peek() == State.OUTERLIST) { // a comment that ends the file
					fini = true;
					break;
				}
				sl.push(State.LISTSTART);
				break;
				
			case OUTERLIST: // Outer list parsing: configuration YACC rule
				switch((tok = toks.remove(0)).type()) {
				
				case HWDEF: // Parse instruction definition
					// Form (defop ID OPTYPE PORTS...). The token is only peeked so that a
					// duplicate error can quote the line of the ID.
					tok = toks.get(0);
					String id = parse_id(toks);
					String optype = parse_optype(toks);
					op = new Operator(id, optype);
					Set<Operator> li = instr_used.get(optype);
					if(li == null) li = new HashSet<Operator>();
					li.add(op);
					instr_used.put(optype, li);
					if(ops.put(op.id, op) != null)
						throw new IllegalArgumentException("LINE " + tok.line() + ": Duplicate operator definition");
					sl.push(State.LISTEND);
					sl.push(State.PORTLIST);
					sl.push(State.LISTSTART);
					break;
					
				case RESDEF: // Parse resource definition
					sl.push(State.LISTEND);
					sl.push(State.RLIST);
					sl.push(State.LISTSTART);
					tok = toks.get(0);
					pe = new PE(parse_id(toks));
					if(pes.put(pe.id, pe) != null)
						throw new IllegalArgumentException("LINE " + tok.line() + ": Duplicate processing element definition");
					break;
				
				case CONNDEF:  // Parse connection declaration
					// Syntax (defconn LIST LIST NUMBER), pushed in reverse. The lists and the
					// number are only checked; nothing is stored.
					sl.push(State.VALUE);
					sl.push(State.LISTEND);
					sl.push(State.CONNLIST);
					sl.push(State.LISTSTART);
					
					sl.push(State.LISTEND);
					sl.push(State.CONNLIST);
					sl.push(State.LISTSTART);
					break;
					
				case GRPDEF: // Parse group definition
					sl.push(State.LISTEND);
					sl.push(State.IDLIST);
					sl.push(State.LISTSTART);
					tok = toks.get(0);
					group = new HashSet<String>();
					// The set is registered before its members are read; IDLIST fills it through
					// group.
					if(groups.put(parse_id(toks), group) != null)
						throw new IllegalArgumentException("LINE " + tok.line() + ": Duplicate group definition");
					break;
					
				case IMPLDEF: // Parse implementation definition
					String ot = parse_id(toks);
					// Arguments run left to right, so the optional docstring is read before the
					// class name. A later defimpl for the same optype replaces the earlier one.
					op_instr.put(ot, load_instr(ot, parse_docstring(toks), parse_id(toks)));
					break;
					
				case VARDEF: // Parse value assignment to variable
					cgra.set_var(parse_id(toks), parse_any(toks));
					break;
					
				default:
					throw new IllegalArgumentException("LINE: " + tok.line() + " Keyword expected");
				}
				break;
				
			case VALUE: // Parse a numeric value
				// The number is only checked; its value is dropped.
				parse_numeric(toks);
				break;
					
			case IDLIST: // List of IDs referring to the operations grouped under a group alias
				// At least one ID is required; IDLISTID then takes more while the next token is a
				// bare VALUE.
				group.add(parse_id(toks));
				sl.push(State.IDLISTID);
				break;
				
			case IDLISTID: // List of group ID aliases
				if(toks.get(0).type() != RPTokenType.VALUE) 
					break;			
				group.add(parse_id(toks));
				sl.push(State.IDLISTID);
				break;
			
			case RLIST: // List of instruction aliases implemented by a PE
				Set<String> tops;
				if((tops = pe_ops.get(pe.id)) == null) {
					tops = new HashSet<String>();
					pe_ops.put(pe.id, tops);
				}
				pe_ops.put(pe.id, parse_pe_op(tops, toks));
				sl.push(State.RLISTID);
				break;
				
			case RLISTID: // List of instruction aliases
				if(toks.get(0).type() != RPTokenType.VALUE) 
					break;			
				pe_ops.put(pe.id, parse_pe_op(pe_ops.get(pe.id), toks));
				sl.push(State.RLISTID);
				break;
			
			case CONNLIST: // Parse start of a connection definition
				// At least one entry is required; each entry is a bare value or a two-value list,
				// e.g. (pe1 (pe2 x) pe3).
				if(toks.get(0).type() != RPTokenType.LISTEND)
					sl.push(State.CONNLISTID);
				else
					throw new IllegalArgumentException("Connection list may not be empty");
				break;
				
			case CONNLISTID: // Parse a continue connection definition list
				tok = toks.get(0);
				// Any token other than a value or "(" ends the list and is left for LISTEND.
				if(tok.type() == RPTokenType.VALUE) {
					toks.remove(0);
					sl.push(State.CONNLISTID);
				} else if(tok.type() == RPTokenType.LISTSTART) {
					toks.remove(0);
					if(toks.remove(0).type() != RPTokenType.VALUE)
						throw new IllegalArgumentException("VALUE expected");
					if(toks.remove(0).type() != RPTokenType.VALUE)
						throw new IllegalArgumentException("VALUE expected");
					if(toks.remove(0).type() != RPTokenType.LISTEND)
						throw new IllegalArgumentException("List end expected");
					sl.push(State.CONNLISTID);
				}
				break;
					
			case PORTLIST: // Parse list of port alias definitions
				// Zero or more (port ...) lists are allowed; the state re-pushes itself while the
				// next token is "(".
				if(toks.get(0).type() == RPTokenType.LISTSTART) {
					sl.push(State.PORTLIST);
					sl.push(State.LISTEND);
					sl.push(State.PORTLISTID);
					sl.push(State.LISTSTART);
				}
				break;
				
			case PORTLISTID: // Parse port id definition
				if(toks.remove(0).type() != RPTokenType.PORT)
					throw new IllegalArgumentException("PORT expected");
				// Arguments are read left to right, matching (port NAME DIR NUMBER).
				op.add_port(new Port(parse_id(toks), parse_dir(toks), parse_integral(toks)));
				break;
				
			case LISTEND: // Parse end of an S-expr list
				if(toks.remove(0).type() != RPTokenType.LISTEND) 
					throw new IllegalArgumentException("List end expected");
				break;
				
			default:
				throw new IllegalArgumentException("State " + st + " not implemented yet.");
			}
			
			
			// Names are resolved only after all input is read, so groups, operators and
			// implementations may be defined in any order.
			if(fini) {
				/* Check for recursion in group definitions */
				Map<String,Set<String>> gg = new HashMap<String,Set<String>>();
				// gg keeps only group-to-group edges. ll is empty again after each start that
				// finds no cycle, because find_cycle removes what it added.
				for(String g : groups.keySet()) gg.put(g, group_set(groups, g));
				HashSet<Integer> ll = new HashSet<Integer>();
				for(String s : gg.keySet()) if(find_cycle(s, gg, ll)) 
					throw new IllegalArgumentException("Group definitions form a cycle");
					
				gg = new HashMap<String,Set<String>>();
				// gg is reused as the cache of each group's resolved operator aliases, e.g.
				// a={x,b}, b={y} gives a={x,y}.
				for(String s : groups.keySet()) op_set(groups, s, gg);
				/* Only resolve groups in PE-op lists */
				for(String s : pe_ops.keySet()) {
					Set<String> os = new HashSet<String>();
					for(String t : pe_ops.get(s))
						if(gg.containsKey(t)) os.addAll(gg.get(t));
						else os.add(t);
					pe_ops.put(s, os);
				}
				
				// Every PE has a non-empty alias set because RLIST requires one alias. Each alias
				// must be a defop whose optype has a defimpl. The same Operator object may end up
				// attached to several PEs.
				for(String s : pes.keySet()) {
					for(String t : pe_ops.get(s)) {
						if((op = ops.get(t)) == null)
							throw new IllegalArgumentException("Undefined group or operator: " + t);
						if((i = op_instr.get(op.type)) == null)
							throw new IllegalArgumentException("Undefined operator type: " + t);
						op.instruction(i);
						pes.get(s).add_op(op);
					}
					// PEs reach the CGRA in HashMap order, not file order, and only after all
					// their operators are attached.
					cgra.add_pe(pes.get(s));
				}
				return;
			} else try {
				// LinkedList.pop throws on an empty stack, and that is reported as a general
				// error.
				st = sl.pop();				
			} catch (Throwable e) {
				
				throw new IllegalArgumentException("General error");
			}
		}
	}

}
