package zentaren.synth.scheduler;

import java.util.Collection;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import zentaren.application.IOFacility;
import zentaren.synth.Interval;
import zentaren.synth.model.datum.Datum;
import zentaren.synth.res.PE;

/**
 * This represents a schedule
 * The nodes contains the interval when the node is executed
 *
 */
public class Schedule implements Iterable<SchedNode> {
    /**
     * Maps each node to its inclusive slot interval. iterator() walks these keys, so plain
     * iteration follows HashMap order.
     */
    private Map<SchedNode,Interval>nodes;
    // All the nodes that are active during a specific timeslot
    private Map<Integer,SortedSet<SchedNode>>slots=new HashMap<Integer,SortedSet<SchedNode>>();
    /**
     * Indexes nodes by the Datum they carry. One Datum may map to several SchedNodes, and a Datum
     * that was never added returns null.
     */
    private Map<Datum,Set<SchedNode>>dates;
    private Map<PE,Set<SchedNode>> pes;
    /**
     * For each PE, the first slot after the largest ubound placed on it so far.
     */
    private Map<PE,Integer>pe_blockmap;
    private Map<SchedNode,PE> calc;
    /**
     * Intervals of merged sub-schedules, each keyed by its own lbound.
     */
    private Map<Integer,Interval>sub_sched;
    /**
     * Until the first add, start is Integer.MAX_VALUE and stop Integer.MIN_VALUE, so the printing
     * loops run zero times.
     */
    private Integer start,stop;

    public Set<SchedNode> getTimeslot(Integer id){
        return slots.get(id);
    }

    public int getNumberOfTimeslots(){
        return slots.keySet().size();
    }

    public Set<Integer> getTimeslotKeys(){
        return slots.keySet();
    }

    /**
     * Yields nodes grouped by their interval, with groups ordered by Interval.LBComp. Nodes
     * sharing one interval come out in HashSet order.
     */
    private class TimelineIterator implements Iterator<SchedNode>{
        private final Map<Interval,Set<SchedNode>>slots=new TreeMap<Interval,Set<SchedNode>>(new Interval.LBComp());
        private final Iterator<Interval>slot_it;
        private Iterator<SchedNode>node_it;

        public TimelineIterator(Schedule s){
            for (SchedNode sn:s.nodes.keySet()){
                Set<SchedNode> nds=slots.get(s.nodes.get(sn));
                if (nds==null) nds=new HashSet<SchedNode>();
                nds.add(sn);
                slots.put(s.nodes.get(sn),nds);
            }
            slot_it=slots.keySet().iterator();
            node_it=null;
        }

        /**
         * True while interval keys remain, since every stored set holds at least one node.
         */
        public boolean hasNext(){
            if (!slot_it.hasNext()){
                if (node_it!=null) return node_it.hasNext();
                else return false;
            }
            return true;
        }

        public SchedNode next() throws NoSuchElementException{
            // Moves on to the next interval's set only once the current set is used up.
            if ((node_it==null)||(!node_it.hasNext())){
                node_it=slots.get(slot_it.next()).iterator();
            }
            return node_it.next();
        }

        public void remove() throws UnsupportedOperationException{
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Update Date-Map
     * @param n
     */
    private void update_dates(SchedNode n){
        // A Datum can back several SchedNodes, so its entry holds a set rather than a single node.
        Set<SchedNode> sl=dates.get(n.node());
        if (sl==null) sl=new HashSet<SchedNode>();
        sl.add(n);
        dates.put(n.node(),sl);
    }

    /**
     * Update the start and stop variables
     * @param s
     */
    private void upd_len(Interval s){
        // Only widens the span and never narrows it. Adding [2,3] and then [5,9] gives start 2 and
        // stop 9.
        if (s.lbound<start) start=s.lbound;
        if (s.ubound>stop) stop=s.ubound;
    }

    /**
     * Masks characters that are used in TeX to prevent malfunction
     * @param s A string containing TeX commands and their parameters
     * @return  The same string, but with the characters masked which
     *          are used by TeX
     */
    private String tex_mask(String s){
        // Backslashes are replaced first, so the backslashes added by the later replacements are
        // not masked again. For example, "a_b" becomes "a\_b".
        s=s.replace("\\","\\backslash");
        s=s.replace("_","\\_");
        s=s.replace("%","\\%");
        s=s.replace("{","\\{");
        s=s.replace("}","\\}");
        return s;
    }

    /**
     * Schedule ctor Intializes the Schedule to default-values
     */
    public Schedule() {
        nodes=new HashMap<SchedNode, Interval>();
        dates=new HashMap<Datum,Set<SchedNode>>();
        pes=new HashMap<PE,Set<SchedNode>>();
        calc=new HashMap<SchedNode,PE>();
        start=Integer.MAX_VALUE;
        stop=Integer.MIN_VALUE;
        pe_blockmap=new HashMap<PE, Integer>();
        sub_sched=new HashMap<Integer, Interval>();
    }

    /**
     * Rebuilds by re-adding every node, so the SchedNode objects are shared rather than copied.
     * The copy also gains a sub_sched entry spanning this schedule's own start..stop.
     */
    public Schedule clone(){
        Schedule ss=new Schedule();
        ss.add(this);
        return ss;
    }

    /**
     * Adds a new Node
     * @param s The Interval in which the node is calculated
     * @param n The node
     */
    public void add(Interval s, PE pe, SchedNode n) {
        // Add to | | |n| | | ...
        //          0 1 2 3 ...
        //              ^
        //              |___Interval(2-3)
        for (int slot=s.lbound;slot<=s.ubound;slot++){
            // Slots run from lbound to ubound inclusive, so Interval(2,3) occupies slots 2 and 3.
            // If a node is re-added, its old slot entries remain.
            SortedSet<SchedNode> ss=slots.get(slot);
            if (ss==null) ss=new TreeSet<SchedNode>();
            ss.add(n);
            slots.put(slot,ss);
        }
        upd_len(s);
        update_dates(n);
        // A later add of the same node replaces its interval here and its PE in calc.
        nodes.put(n,s);
        Set<SchedNode> ps=pes.get(pe);
        if (ps==null) ps=new HashSet<SchedNode>();
        ps.add(n);
        pes.put(pe,ps);
        calc.put(n,pe);
        n.pe(pe);
        // Only moves forward. A node ending at 7 sets the value to 8 unless a later ubound is
        // already recorded.
        if ((pe_blockmap.get(pe)==null)||(pe_blockmap.get(pe)<=s.ubound))
            pe_blockmap.put(pe,s.ubound+1);
    }

    /**
     * Adds all the nodes of an existing schedule
     * @param ss An existing Schedule
     */
    public void add(Schedule ss){
        // A null schedule is ignored.
        if (ss==null) return;
        for (SchedNode sn:ss){
            add(ss.slot(sn),ss.pe(sn),sn);
        }
        for (Interval i:ss.sub_sched()){
            sub_sched.put(i.lbound,i);
        }
        // Records the added schedule's own span, keyed by its start, next to any sub-schedules it
        // already carried.
        sub_sched.put(ss.start(),new Interval(ss.start(),ss.stop()));
    }

    /**
     * Shifts all the nodes per the given delta
     * @param s The shift value
     */
    public void shift(Integer s){
        // Builds new maps with every key moved by s. The slot sets are moved under new keys, not
        // copied.
        Map<SchedNode,Interval>nds=new HashMap<SchedNode,Interval>();
        Map<Integer,SortedSet<SchedNode>>sts=new HashMap<Integer,SortedSet<SchedNode>>();
        start+=s;
        stop+=s;
        for (SchedNode n:nodes.keySet()){
            nds.put(n,nodes.get(n).shift(s));
        }
        for (Integer i:slots.keySet()){
            sts.put(i+s,slots.get(i));
        }
        nodes=nds;
        slots=sts;
        Map<Integer,Interval>subs=new HashMap<Integer,Interval>();
        for (Interval i:sub_sched.values()){
            subs.put(i.lbound+s,i.shift(s));
        }
        sub_sched=subs;
    }

    /**
     * Directly access all the nodes that are scheduled in a specific timeslot
     * @param s The timeslot
     * @return The nodes that are calculated in that time
     */
    public Set<SchedNode> nodes(Integer s){
        // Returns null for a slot that holds no node.
        return slots.get(s);
    }

    /**
     * Directly query the occurences of a specific Datum
     * @param d The datum in question
     * @return All the Schedule nodes, based on that Datum
     */
    public Set<SchedNode>nodes(Datum d){
        return dates.get(d);
    }

    /**
     * Allows access to the sub_schedules, used during the unrolling part
     * @param start for which address do we want a sub_schedule
     * @return The Interval (inclusive), where the sub_schedule is active
     */
    public Interval sub_sched(Integer start){
        return sub_sched.get(start);
    }

    /**
     * Get all the (address) intervals of the sub schedules
     * @return
     */
    public Collection<Interval>sub_sched(){
        return sub_sched.values();
    }

    /**
     * Directly query an SchedNode
     * @param n The SchedNode to return the interval/timeslot of
     * @return The Interval
     */
    public Interval slot(SchedNode n){
        return nodes.get(n);
    }

    /**
     * Returns 0 for a PE with nothing placed on it, otherwise one past its latest ubound.
     */
    public Integer slot(PE pe){
        Integer res;
        if ((res=pe_blockmap.get(pe))==null) res=0;
        return res;
    }

    /**
     * Called if we're looking for the executing PE
     * @param n Then node in question
     * @return The PE that is calculating n
     */
    public PE pe(SchedNode n){
        // Returns null for a node that was never added.
        return calc.get(n);
    }

    /**
     * Go on and start iterating
     * we use no special order, like a time-based
     * iteration
     * @return An Iterator
     */
    @Override
    public Iterator<SchedNode> iterator() {
        return nodes.keySet().iterator();
    }

    public Iterator<SchedNode> timeline(){
        return new TimelineIterator(this);
    }

    public int size(){
        return nodes.size();
    }

    public void printToIOFacility(IOFacility iof) {
        // Slots without nodes print as an empty set, so every slot from start to stop gets a line.
        for(int i=start;i<=stop;++i) iof.println(slots.getOrDefault(i, new TreeSet<SchedNode>()));
    }

    public String print(){
        for (int i=start;i<=stop;i++){
            System.out.println("Slot "+i+":");
            for (SchedNode nod:slots.getOrDefault(i, new TreeSet<SchedNode>())){
                // Prints the text between the first and second double quote of the creator's
                // string. A string without a quote makes the index 1 lookup throw.
                System.out.print("\t"+nod.node().creator().toString().split("\"")[1]);
            }
            System.out.println();
        }
        return null;
    }

    /**
     * Creates a TeX/MetaPost string representing a scheduling flow chart
     * @param number FMI, to create a diff-able output we need to be able to assign a number to a MetaPost figure
     *               Otherwise, it would takes us forever to create a diff, since this is the default label of all figures
     * @return The MetaPost source code as a String
     */
    public String print_schedule(int number){
        // Emits one MetaPost figure with a column group per PE and a row per slot. A node is drawn
        // only once, at its first slot.
        String res;
        Formatter f=new Formatter();
        try {
            Map<PE,Integer> pm=new HashMap<PE,Integer>();
            Map<PE,Map<Integer,Set<SchedNode>>> pn=new HashMap<PE,Map<Integer,Set<SchedNode>>>();
            for (Integer i:slots.keySet()){
                for (SchedNode n:slots.get(i)){
                    Map<Integer,Set<SchedNode>> im;
                    // Groups nodes by the PE stored on the node itself, which add() sets.
                    if ((im=pn.get(n.pe()))==null) im=new HashMap<Integer,Set<SchedNode>>();
                    Set<SchedNode> ps;
                    if ((ps=im.get(i))==null) ps=new HashSet<SchedNode>();
                    ps.add(n);
                    im.put(i,ps);
                    pn.put(n.pe(),im);
                }
            }

            f.format("setpen stdpen; reset;\n");
            f.format("beginfig (%d);\n",number);
            f.format("draw image (\n");
            for (PE p:pn.keySet()){
                // A PE's column width is the largest number of its nodes sharing one slot.
                int width=0;
                for (Integer i:pn.get(p).keySet()){
                    if (pn.get(p).get(i).size()>width) width=pn.get(p).get(i).size();
                }
                pm.put(p,width);
                f.format("resstr(%d)(\"%s\");\n",width,p.id);
            }
            f.format("grid((%d,%d));\n",pn.keySet().size(),length());
            int width=0;
            for (PE p:pn.keySet()){
                Map<Integer,Interval>slotmap=new TreeMap<Integer, Interval>();
                for (Integer i:pn.get(p).keySet()){
                    for (SchedNode n:pn.get(p).get(i)){
                        if (nodes.get(n).lbound.equals(i)){
                            Integer myslot=0;
                            // Picks the lowest lane whose interval does not contain i, else one
                            // past the last lane. With lanes 0:[2,4] and 1:[3,3], a node starting
                            // at 3 goes to lane 2.
                            for (Integer slt:slotmap.keySet()){
                                if (!slotmap.get(slt).contains(i)){
                                    myslot=slt;
                                    break;
                                }
                                else myslot=slt+1;
                            }
                            // The lane stays busy for delay() slots. A delay of 3 starting at slot
                            // 5 covers slots 5 through 7.
                            slotmap.put(myslot,new Interval(i,i+n.delay()-1));
                            f.format("sched(%d)(%d)(%d)(\"%d:%s\");\n",n.delay(),width+myslot,nodes.get(n).lbound,n.node().creator().addr(),tex_mask(n.node().creator().i().toString()));
                        }
                    }
                }
                // Each PE's columns start after the summed widths of the PEs drawn before it.
                width+=pm.get(p);
            }
            f.format(") transformed identity shifted((0, %d * ypart cell) + border);\n",length());
            f.format("endfig;\n");

            res=f.toString();
        }
        finally{
            f.close();
        }
        return res;
    }

    /**
     * Inclusive span, so start 2 and stop 5 give a length of 4.
     */
    public Integer length() {
        return stop-start+1;
    }

    public Integer start(){
        return start;
    }

    public Integer stop(){
        return stop;
    }
}
