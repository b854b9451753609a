/*
 * Builds an as-late-as-possible schedule by walking back from the nodes listed under the
 * dependency list's start, placing each reached node so that it ends just before the earliest
 * start demanded of it. Slots are assigned as non-positive numbers counting down from 0, and the
 * whole schedule is shifted at the end so its earliest slot becomes 0. Each round first offers
 * unscheduled nodes to sub_schedule and defers the ones it rejects to the next round. It then
 * places the rest, moving them earlier past blocking intervals. Edges are removed from the reverse
 * list as they are consumed, so a run modifies that list.
 */
package zentaren.synth.scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import zentaren.synth.DepList;
import zentaren.synth.Interval;
import zentaren.synth.model.I;
import zentaren.synth.model.LoopGraph;
import zentaren.synth.res.CGRA;

public class ALAPSched extends Scheduler {
    
    public ALAPSched(DepList deplist, DepList rdeplist, Set<SchedNode> nodes,
            HashMap<LoopGraph.Loop, Schedule> lg, CGRA cgra) {
        super(deplist, rdeplist, nodes, lg, cgra, null, null, null);
    }
    
    public ALAPSched(DepList deplist, DepList rdeplist, Set<SchedNode> nodes,
            HashMap<LoopGraph.Loop, Schedule> lg, CGRA cgra, Map<I, 
            Queue<Scheduler.Resource>> rs) {
        super(deplist, rdeplist, nodes, lg, cgra, null, null, rs);
    }
    
    /**
     * Walks down from slot to the first slot holding no nodes; e.g. with slots 0 and -1 occupied,
     * 0 yields -2.
     */
    protected Integer free_slot(Integer slot) {
        while (sched().nodes(slot) != null) {
            slot -= 1;
        }
        
        return slot;
    }
    
    @Override
    protected boolean deps_p(LoopGraph.Loop lp, Schedule ss) {
        for (SchedNode s : ss) {
            if (rdep_list().get(s) == null) continue;
            for (SchedNode l : rdep_list().get(s))
                if (!lp.contains(l.node().creator().addr())) return true;
        }
        
        return false;
    }
    
    /**
     * One pass over the blocking intervals in their iteration order; each one that overlaps moves
     * slot so it ends right before that interval's lower bound.
     */
    protected Interval blocked_until(Interval slot) {
        for (Interval i : blocking()) {
            if (!i.independent(slot)) {
                slot = slot.align_ubound(i.lbound - 1);
            }
        }
        
        return slot;
    }
    
    @Override
    public Schedule schedule() throws SchedulerException {
        DepList dl = dep_list(), rdl = rdep_list();
        Map<SchedNode, Interval> queue = new HashMap(), qq;
        
        Integer min = 0;
        
        for (SchedNode s : dl.get(dl.start())) {
            I i = s.node().creator().i();
            
            Integer s_delay;
            
            try {
                s_delay = cgra.get_fastest(i);
            }
            catch (IllegalArgumentException e) {
                throw new SchedulerException(e.getMessage());
            }
            
            s.delay(s_delay);
            s.pe(cgra.get_pe_i(i).peek());
            
            // A start node with delay 3 occupies [-2, 0], ending at slot 0.
            queue.put(s, new Interval(1 - s_delay, 0));
        }
        
        while (queue.size() > 0) {
            qq = new HashMap();
            
            for (SchedNode s : queue.keySet()) {
                
                // Rejected nodes leave this round and carry their interval into the next one.
                if (!scheduled_p(s))
                    if (!sub_schedule(free_slot(queue.get(s).ubound), s, 
                            false))
                            qq.put(s, queue.get(s));
            }
            
            for (SchedNode s : qq.keySet())
                queue.remove(s);
            
            for (SchedNode s : queue.keySet()) {
                Interval slot = sched().slot(s);
                
                // Nodes already placed, e.g. by sub_schedule, keep their slot; the rest are moved
                // earlier past blocking intervals and added on the fastest PE chosen for them.
                if (slot == null) {
                    slot = queue.get(s);
                    
                    slot = blocked_until(slot);
                    
                    sched().add(slot, s.pe(), s);
                }
                
                // min tracks the earliest lower bound, for the final shift.
                if (slot.lbound < min)
                    min = slot.lbound;
                
                Integer l_delay;
                
                if (dl.get(s) == null) continue;
                
                for (SchedNode l : dl.get(s)) {
                    if (!scheduled_p(l)) {
                        I i = l.node().creator().i();
                        
                        try {
                            l_delay = cgra.get_fastest(i);
                        }
                        catch (IllegalArgumentException e) {
                            throw new SchedulerException(e.getMessage());
                        }
                        
                        l.delay(l_delay);
                        l.pe(cgra.get_pe_i(i).peek());
                    }
                    else l_delay = l.delay();
                    
                    // l is queued only once this removal leaves no entries for it in the reverse
                    // list, so it waits for every node recorded there.
                    rdl.removeEdge(l, s);
                    
                    if (rdl.get(l) != null && rdl.get(l).size() > 0) continue;
                    
                    // l ends one slot before s starts: with s at [-2, 0] and l_delay 2, l gets
                    // [-4, -3].
                    Interval ii = new Interval(slot.lbound - l_delay, 
                            slot.lbound - 1);
                    
                    // An existing entry is replaced only when it ends at or after s's start, so l
                    // keeps the earliest placement demanded of it.
                    if (queue.get(l) == null) {
                        if (qq.get(l) == null) qq.put(l, ii);
                        else if (qq.get(l).ubound >= slot.lbound) qq.put(l, ii);
                    }
                    else if (queue.get(l).ubound >= slot.lbound)
                            qq.put(l, ii);
                }
            }
            
            queue = qq;
        }
        
        // Shifts by -min so the earliest slot becomes 0; e.g. min -4 moves everything 4 slots
        // later.
        sched().shift(-min);
        
        return sched();
    }
    
    public String filename() {
        return "alapsched";
    }
}
