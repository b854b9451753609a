package zentaren.synth.scheduler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import zentaren.synth.DepList;
import zentaren.synth.Interval;
import zentaren.synth.model.I;
import zentaren.synth.model.LoopGraph;
import zentaren.synth.res.CGRA;
import zentaren.synth.res.PE;

/**
 * Base for schedulers. It holds the dependency lists, per-capability PE queues, memory port queues
 * and the schedule being built.
 */
public abstract class Scheduler{
    //DAG
    private DepList dep_list, rdep_list;
    // A list of all the data nodes
    private Set<SchedNode> nodes;
    protected final CGRA cgra;
    /**
     * One priority queue per capability, ordered by slot. A PE's single Resource object sits in
     * the queue of every capability it has, so its slot is shared between them. A PriorityQueue
     * only reorders on poll or offer.
     */
    protected final Map<I,Queue<Resource>> rs;

    /**
     * One interval per memory port, ordered by Interval.UBComp. Interval(-1,-1) marks a port not
     * yet used.
     */
    protected final Queue<Interval> memports, memwports;

    /**
     * Prebuilt schedules per loop. They are cloned before being shifted and merged.
     */
    protected final HashMap<LoopGraph.Loop,Schedule> lg;
    /**
     * Address ranges of loops whose schedules were already merged into sched.
     */
    protected Set<Interval> schedules;
    /**
     * Slot ranges occupied by the merged loop schedules.
     */
    protected Set<Interval> blocking;
    protected Schedule sched;

    /**
     * A specific Resource, holding it's own PE and current time slot
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    protected class Resource implements Comparable<Resource>{
        public final PE pe;
        public Integer slot;

        public Resource(PE p,Integer s){
            pe=p;
            slot=s;
        }

        /**
         * Ordering and equality look only at slot, so two PEs at the same slot compare equal.
         */
        @Override
        public int compareTo(Resource p) {
            return (slot).compareTo(p.slot);
        }

        @Override
        public boolean equals(Object e){
            Resource r=(Resource) e;
            return slot.equals(r.slot);
        }
    }

    public Scheduler(DepList deplist, DepList rdeplist, Set<SchedNode> nodes, HashMap<LoopGraph.Loop,Schedule> lg,CGRA cgra){
        //DAG
        this.dep_list=deplist.clone();
        this.rdep_list=rdeplist.clone();
        this.cgra=cgra;
        this.nodes=new HashSet<SchedNode>(nodes);
        this.lg=lg;
        blocking=new HashSet<Interval>();
        schedules=new HashSet<Interval>();
        sched=new Schedule();

        // Initialize the PE queues, we first create a pe-index and
        // put all the Resources in there with their slot at 0
        HashMap<PE,Resource> hm=new HashMap<PE, Resource>();
        for (PE p:cgra.get_pes()){
            hm.put(p,new Resource(p,0));
        }
        // We need to initialize the PriorityQueues
        // The capabilities (I) denote by the type of (V)al(ue)(l)ist for each PE
        rs = new HashMap<I, Queue<Resource>>();
        for (I i:cgra.get_is()){
            PriorityQueue<Resource> vls=new PriorityQueue<Resource>();
            for (PE p:cgra.get_pe_i(i)){
                // We use the pe-index to find the Resource belonging
                // to a PE to offer that Resource to the queue for this capability
                vls.offer(hm.get(p));
            }
            rs.put(i,vls);
        }
        // Init memory port-queues
        // LOAD ports
        int k= Integer.decode(cgra.get_var("mem-read-ports"));
        memports = new PriorityQueue<Interval>(k,new Interval.UBComp());
        for (int n=0;n<k;n++){
            memports.add(new Interval(-1,-1));
        }
        // STORE ports
        memwports = new PriorityQueue<Interval>(k,new Interval.UBComp());
        k= Integer.decode(cgra.get_var("mem-write-ports"));
        for (int n=0;n<k;n++){
            memwports.add(new Interval(-1,-1));
        }
    }

    /**
     * Uses the given port queues as they are. A null rs builds fresh queues with every PE at slot
     * 0.
     */
    protected Scheduler(DepList deplist, DepList rdeplist, Set<SchedNode> nodes, HashMap<LoopGraph.Loop, Schedule> lg, CGRA cgra, Queue<Interval> memports,Queue<Interval> memwports,Map<I,Queue<Resource>> rs){
        //DAG
        this.dep_list=deplist.clone();
        this.rdep_list=rdeplist.clone();
        this.cgra=cgra;
        this.nodes=new HashSet<SchedNode>(nodes);
        this.memports=memports;
        this.memwports=memwports;
        this.lg=lg;
        blocking=new HashSet<Interval>();
        schedules=new HashSet<Interval>();
        sched=new Schedule();

        if (rs==null){
            // Initialize the PE queues, we first create a pe-index and
            // put all the Resources in there with their slot at 0
            HashMap<PE,Resource> hm=new HashMap<PE, Resource>();
            for (PE p:cgra.get_pes()){
                hm.put(p,new Resource(p,0));
            }
            // We need to initialize the PriorityQueues
            // The capabilities (I) denote by the type of (V)al(ue)(l)ist for each PE
            this.rs = new HashMap<I, Queue<Resource>>();
            for (I i:cgra.get_is()){
                PriorityQueue<Resource> vls=new PriorityQueue<Resource>();
                for (PE p:cgra.get_pe_i(i)){
                    // We use the pe-index to find the Resource belonging
                    // to a PE to offer that Resource to the queue for this capability
                    vls.offer(hm.get(p));
                }
                this.rs.put(i,vls);
            }
        }
        else{
           this.rs=rs;
        }
    }

    /**
     * Check if a node is or was already scheduled
     * @param s The node to check if it was sheduled
     * @return true if yes, false if no
     */
    protected boolean scheduled_p(SchedNode s){
        if (sched.slot(s)!=null) return true;
        return false;
    }

    /**
     * Does this nodes belong to a sub_schedule?
     * True or false
     * @param s The node to check
     * @return true = belongs to a sub_schedule, false = else
     */
    protected boolean sub_schedule_p(SchedNode s){
        // Checks only loops already merged via sub_schedule.
        Integer addr=s.node().creator().addr();
        for (Interval i:schedules){
            if (i.contains(addr))
                return true;
        }
        return false;
    }

    protected Set<Interval>blocking(){
        return blocking;
    }

    protected Set<Interval>schedules(){
        return schedules;
    }

    protected abstract boolean deps_p(LoopGraph.Loop l,Schedule s);

    /**
     * Does this nodes belong to a sub_schedule directly?
     * True or false
     * @param s The node to check
     * @return true = belongs to a sub_schedule, false = else
     */
    protected boolean sub_sched_p(SchedNode s){
        // Checks every loop in lg, whether merged or not.
        Integer addr=s.node().creator().addr();
        for (LoopGraph.Loop l:lg.keySet()){
            if ((addr>=l.start_addr)&&(addr<=l.stop_addr)){
                    return true;
            }
        }
        return false;
    }

    /**
     * Checks if the Schednode is part of a sub_schedule and adds it to the
     * given schedule (will shift, so that the given node can be scheduled
     * at slot)
     * @param slot the slot the sub_schedule is aligned to
     * @param s    the node to check
     * @param dir  true aligns the start of the sub_schedule to slot, false its stop
     * @return false if the sub_schedule has unresolved dependencies,
     *         true else
     */
    protected boolean sub_schedule(Integer slot,SchedNode s,boolean dir){
        Integer addr=s.node().creator().addr();
        for (Interval i:schedules){
            // An address in an already merged loop is not merged again.
            if (i.contains(addr))
                return true;
        }
        for (LoopGraph.Loop l:lg.keySet()){
            if ((addr>=l.start_addr)&&(addr<=l.stop_addr)){
                //Plan a new sub_schedule here
                Schedule ss=lg.get(l).clone();
                if (deps_p(l,ss)) return false;
                if (dir){
                    // Aligns the start to slot. A schedule spanning 0..4 with slot 10 becomes
                    // 10..14.
                    ss.shift(slot-ss.start());
                }
                else{
                    // Aligns the stop to slot. A schedule spanning 0..4 with slot 10 becomes
                    // 6..10.
                    ss.shift(slot-ss.stop());
                }
                sched.add(ss);
                schedules.add(new Interval(l.start_addr,l.stop_addr));
                blocking.add(new Interval(ss.start(),ss.stop()));
                return true;
            }
        }
        // Also true when the address belongs to no loop.
        return true;
    }

    protected Interval next_memslot(I i,Interval slot_interval){
        Interval mem_slot=slot_interval;
        if (I.memops().contains(i)){
            Interval t_slot=memports.peek();
            // If the candidate is not past the port interval at the head, its lbound moves just
            // after that port's ubound. A port busy at (3,5) moves a candidate starting at 4 to
            // start at 6.
            if (!mem_slot.gt(t_slot)){
                mem_slot=mem_slot.align_lbound(t_slot.ubound+1);
            }
            // Write operations must also clear the head of the write-port queue.
            if (I.memwops().contains(i)){
                t_slot=memwports.peek();
                if (!mem_slot.gt(t_slot)){
                    mem_slot=mem_slot.align_lbound(t_slot.ubound+1);
                }
            }
        }
        return mem_slot;
    }

    protected void alloc_memslot(I i,Interval slot_interval){
        if (I.memops().contains(i)){
            Interval slot=memports.poll();
            // On a clash the port goes back unchanged before the exception, so the queue keeps all
            // its ports.
            if (!slot.independent(slot_interval)){
                memports.add(slot);
                throw new SchedulerException("No free memory access slot found");
            }
            // The new interval takes the head port's place.
            memports.add(slot_interval);
            // A write occupies both a read-queue entry and a write-queue entry.
            if (I.memwops().contains(i)){
                slot=memwports.poll();
                if (!slot.independent(slot_interval)){
                    memwports.add(slot);
                    throw new SchedulerException("No free memory access slot found");
                }
                memwports.add(slot_interval);
            }
        }
    }
    
    public abstract Schedule schedule() throws SchedulerException;

    protected DepList dep_list() {
        return dep_list;
    }

    protected DepList rdep_list() {
        return rdep_list;
    }

    protected Set<SchedNode> nodes() {
        return nodes;
    }

    /**
     * Base file name for the Scheduler
     * if we're inheriting from this class and
     * want to create a scheduler-specific
     * output-file, we have to extend this one
     * @return
     */
    public String filename(){
        // Subclasses return their own base name here.
        return "sched";
    }

    /**
     * This is a wrapper, since the sched
     * HAS to be handled globally, but is
     * actually handles in the sub-classes
     * Depending on the scheduler type we
     * return that schedule, but per
     * default, we return the scheduler-
     * object's native representation
     * @return
     */
    public Schedule sched(){
        return sched;
    }
}
