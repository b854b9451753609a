/*
 * List scheduler that orders ready nodes by mobility, the gap between their ALAP and ASAP start
 * slots, and places each one on whichever resource for its instruction lets it finish earliest. It
 * first runs ASAPSched and ALAPSched on the same dependency lists to get those bounds. queue holds
 * each node's earliest start, raised to one past the end of each input as inputs are placed. A
 * node enters the ready map once the dependency list shows no remaining inputs for it. Nodes that
 * sub_schedule rejects are parked in a second map, which becomes the ready map when the first runs
 * dry.
 */
package zentaren.synth.scheduler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;

import zentaren.synth.DepList;
import zentaren.synth.Interval;
import zentaren.synth.model.I;
import zentaren.synth.model.LoopGraph;
import zentaren.synth.res.CGRA;

public class ListSched extends ASAPSched {
    
    /**
     * Ranking key for the ready maps: nodes not needing sub-scheduling come first, then lower
     * mobility, then earlier ASAP start, then higher creator address.
     */
    private class Priority implements Comparable<Priority> {
        public final Integer mobility, asap;
        public final boolean sub;
        public final SchedNode s;
        
        public Priority(Integer mobility, Integer asap, boolean sub_sched, SchedNode s)
        {
            this.mobility = mobility;
            this.asap = asap;
            this.s = s;
            this.sub = sub_sched;
        }

        /**
         * Never returns 0, so a TreeMap keeps every entry, even two for the same node; e.g.
         * mobility 0 against 2 gives -2, and the first sorts ahead.
         */
        @Override
        public int compareTo(Priority d) {
            if (sub == d.sub) {
                if (mobility.equals(d.mobility))
                    if (asap.equals(d.asap)) {
                        int ret = d.s.node.creator().addr() - 
                                s.node.creator().addr();
                        
                        return (ret == 0) ? 1 : ret;
                    }
                    else return (asap - d.asap);
                
                else return (mobility - d.mobility);
            }
            
            if (sub) return 1;
            
            return -1;
        }

        @Override
        public String toString() {
            // Takes the text between the first and second double quote of the node's string form.
            return s.node.toString().split("\"")[1];
        }
        
        @Override
        public int hashCode() {
            return s.toString().hashCode() ^ mobility ^ asap;
        }
    }
    
    public ListSched(DepList deplist, DepList rdeplist, Set<SchedNode> nodes,
            HashMap<LoopGraph.Loop, Schedule> lg, CGRA cgra) {
        super(deplist, rdeplist, nodes, lg, cgra);
    }

    @Override
    public Schedule schedule() throws SchedulerException {
        Schedule sched = sched();
        DepList dl = dep_list(), rdl = rdep_list();
        
        Schedule asap = new ASAPSched(dl, rdl, nodes(), lg, cgra)
                .schedule(),
                alap = new ALAPSched(dl, rdl, nodes(), lg, cgra)
                .schedule();
        
        TreeMap<Priority, SchedNode> pq = new TreeMap(),
                pqLater = new TreeMap();
        
        Map<SchedNode, Integer> queue = new LinkedHashMap();
                
        for (SchedNode s : rdl.get(rdl.start())) {
            if (alap.slot(s) == null)
                throw new SchedulerException("There's probably a loop in " +
                    "the dependency graph");
            
            pq.put(new Priority(alap.slot(s).lbound - asap.slot(s).lbound,
                    asap.slot(s).lbound, sub_sched_p(s), s), s);
            queue.put(s, 0);
        }

        while (pq.size() > 0 || pqLater.size() > 0) {
            if (pq.size() == 0) {
                pq = pqLater;
                pqLater = new TreeMap();
            }
                        
            Map.Entry<Priority, SchedNode> e = pq.pollFirstEntry();
            
            Priority p = e.getKey();
            SchedNode s = e.getValue();

            // A single-slot interval at the node's earliest start, used as the lower limit when
            // choosing a resource.
            Interval s_slot = new Interval(queue.get(s), queue.get(s));

            Resource s_res;

            boolean canBeScheduled = true;

            if (!scheduled_p(s)) {
                // sub_schedule may place the node itself, which is why scheduled_p is asked again
                // below.
                canBeScheduled = sub_schedule(free_slot(queue.get(s)), s,
                        true);
            }

            // Deferred nodes are retried only after every currently ready node has been handled.
            if (!canBeScheduled) {
                pqLater.put(p, s);
                continue;
            }

            if (!scheduled_p(s)) {
                s_res = null;

                Interval tmp_slot;

                I i = s.node().creator().i();

                Queue<Resource> pes;

                if ((pes = rs.get(i)) == null)
                    throw new SchedulerException("No processing element " 
                            + "found supporting instruction type " + i);

                // Starts at the largest int so that any finite candidate end is smaller.
                tmp_slot = new Interval(Integer.MAX_VALUE,
                        Integer.MAX_VALUE);

                s_slot = blocked_until(s_slot);
                Interval tmp_slot2 = s_slot;

                for (Resource t_res : pes) {
                    // The candidate starts at the slot the schedule reports for this resource's PE
                    // and lasts that PE's delay for i. It is then moved past blocking intervals,
                    // kept no earlier than s's earliest start and passed through next_memslot.
                    tmp_slot2 = blocked_until(new Interval(
                            sched.slot(t_res.pe),
                            sched.slot(t_res.pe)
                            + t_res.pe.delay(i) - 1));
                    
                    if (tmp_slot2.lbound < s_slot.lbound)
                        tmp_slot2 = tmp_slot2.align_lbound(
                                s_slot.lbound);

                    tmp_slot2 = next_memslot(i, tmp_slot2);

                    // Keeps the candidate that ends first; on equal ends, the resource whose PE
                    // has the later reported slot wins. E.g. ends of 7 and then 5 pick the second.
                    if (tmp_slot2.ubound < tmp_slot.ubound
                            || (tmp_slot2.ubound.intValue()
                                == tmp_slot.ubound.intValue()
                                && sched.slot(t_res.pe)
                                > sched.slot(s_res.pe))) {
                        tmp_slot = tmp_slot2;
                        s_res = t_res;
                    }
                }

                s_slot = tmp_slot;

                // The chosen interval is reserved through alloc_memslot before the node is added.
                alloc_memslot(i, s_slot);
                
                s.pe(s_res.pe);
                s.delay(s_res.pe.delay(i));

                sched.add(s_slot, s.pe(), s);
            } 
            else {
                s_slot = sched.slot(s);
            }

            if (rdl.get(s) == null) continue;

            for (SchedNode l : rdl.get(s)) {
                // l's earliest start becomes the largest input end plus one: inputs ending at 4
                // and 6 leave 7.
                if (queue.get(l) == null
                        || queue.get(l) < s_slot.ubound + 1) {
                    queue.put(l, s_slot.ubound + 1);
                }
                dl.removeEdge(l, s);

                // l becomes ready only once no inputs remain for it in the dependency list.
                if (dl.get(l) != null && dl.get(l).size() > 0)
                    continue;

                pq.put(new Priority(alap.slot(l).lbound
                        - asap.slot(l).lbound, asap.slot(l).lbound,
                        sub_sched_p(l), l), l);
            }
        }

        return sched;
    }
    
    public String filename() {
        return "listsched";
    }
}
