/*
 * Builds an as-soon-as-possible schedule starting at slot 0 from the nodes listed under the
 * reverse list's start, placing each later node one slot after the latest-ending node that
 * released it. Each round first offers unscheduled nodes to sub_schedule at the first free slot at
 * or after their start, and rejected nodes are retried in the next round. Remaining nodes are
 * pushed later past overlapping blocking intervals and added on the fastest PE for their
 * instruction. Edges are removed from the dependency list as they are consumed, so a run modifies
 * that list.
 */
package zentaren.synth.scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import zentaren.synth.DepList;
import zentaren.synth.Interval;
import zentaren.synth.SequenceNotSynthesizeableException;
import zentaren.synth.model.I;
import zentaren.synth.model.LoopGraph;
import zentaren.synth.res.CGRA;

public class ASAPSched extends Scheduler {
    
    public ASAPSched(DepList deplist, DepList rdeplist, Set<SchedNode> nodes,
            HashMap<LoopGraph.Loop, Schedule> lg, CGRA cgra) {
        super(deplist, rdeplist, nodes, lg, cgra);
    }
    
    public ASAPSched(DepList deplist, DepList rdeplist, Set<SchedNode> nodes,
            HashMap<LoopGraph.Loop, Schedule> lg, CGRA cgra, Map<I,
            Queue<Scheduler.Resource>> rs) {
        super(deplist, rdeplist, nodes, lg, cgra, null, null, rs);
    }
    
    /**
     * Single pass in iteration order: each overlapping blocking interval moves slot to start just
     * after that interval's upper bound.
     */
    protected Interval blocked_until(Interval slot) {
        for (Interval i : blocking()) {
            if (!i.independent(slot)) {
                slot = slot.align_lbound(i.ubound + 1);
            }
        }
        return slot;
    }
    
    /**
     * True as soon as any blocking interval overlaps slot.
     */
    protected boolean isBlocked(Interval slot) {
        for (Interval i : blocking()) {
            if (!i.independent(slot)) return true;
        }
        
        return false;
    }
    
    /**
     * Walks up to the first slot without nodes; e.g. 3 with slots 3 and 4 taken yields 5.
     */
    protected Integer free_slot(Integer slot) {
        while (sched().nodes(slot) != null) {
            slot += 1;
        }
        
        return slot;
    }
    
    /**
     * True when a node of ss has a dependency-list entry whose creator address lies outside lp.
     */
    protected boolean deps_p(LoopGraph.Loop lp, Schedule ss) {
        for (SchedNode s : ss) {
            if (dep_list().get(s) == null) continue;
            
            for (SchedNode l : dep_list().get(s))
                if (!lp.contains(l.node().creator().addr())) return true;
        }
        
        return false;
    }
    
    @Override
    public Schedule schedule() throws SchedulerException {
        DepList rdl = rdep_list();
        DepList dl = dep_list();
        Map<SchedNode, Interval> queue = new HashMap(), qq;
        
        for (SchedNode s : rdl.get(rdl.start())) {
            I i = s.node().creator().i();
            
            Integer s_delay;
            
            try {
                s_delay = cgra.get_fastest(i);
            }
            catch (IllegalArgumentException e) {
                // An unsupported instruction at a start node is reported as
                // SequenceNotSynthesizeableException.
                throw new SequenceNotSynthesizeableException(e.getMessage());
            }
            
            s.delay(s_delay);
            s.pe(cgra.get_pe_i(i).peek());
            
            // Start nodes begin at slot 0; a delay of 3 gives [0, 2].
            queue.put(s, new Interval(0, s_delay - 1));
        }
        
        while (queue.size() > 0) {
            qq = new HashMap();
            
            for (SchedNode s : queue.keySet()) {
                if (!scheduled_p(s))
                    if (!sub_schedule(free_slot(queue.get(s).lbound), s, 
                            true))
                            qq.put(s, queue.get(s));
            }
            
            for (SchedNode s : qq.keySet())
                queue.remove(s);
            
            for (SchedNode s : queue.keySet()) {
                Interval slot = sched().slot(s);
                
                if (slot == null) {
                    slot = queue.get(s);

                    slot = blocked_until(slot);

                    sched().add(slot, s.pe(), s);
                }
                
                if (rdl.get(s) == null) continue;
                
                Integer l_delay;
                
                for (SchedNode l : rdl.get(s)) {
                    // The edge is removed before the readiness check below, whether or not l is
                    // already scheduled.
                    dl.removeEdge(l, s);
                    
                    if (!scheduled_p(l)) {
                        I i = l.node().creator().i();
                        
                        try {
                            l_delay = cgra.get_fastest(i);
                        }
                        catch (IllegalArgumentException e) {
                            // Here the IllegalArgumentException propagates unchanged instead of
                            // being wrapped.
                            throw e;
                        }
                        
                        l.delay(l_delay);
                        l.pe(cgra.get_pe_i(i).peek());
                    }
                    else l_delay = l.delay();
                    
                    if (dl.get(l) != null && dl.get(l).size() > 0) continue;
                    
                    // l starts right after s ends: s at [0, 2] with l_delay 2 gives [3, 4].
                    Interval ii = new Interval(slot.ubound + 1, slot.ubound + 
                            l_delay);
                    
                    // An earlier entry is replaced only if it starts at or before s's end, so l
                    // keeps the latest start demanded of it.
                    if (queue.get(l) == null) {
                        if (qq.get(l) == null) qq.put(l, ii);
                        else if (qq.get(l).lbound <= slot.ubound) qq.put(l, ii);
                    }
                    else if (queue.get(l).lbound <= slot.ubound)
                            qq.put(l, ii);
                }
            }
            
            queue = qq;
        }
        
        return sched();
    }
    
    public String filename() {
        return "asapsched";
    }
}
