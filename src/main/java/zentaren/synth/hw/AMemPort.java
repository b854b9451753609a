/*
 * Memory port that keeps one cached value for a location on the owning PE's heap, read and written
 * through dmaGet and dmaSet. The two-argument set records the location and reads it, the
 * three-argument set buffers a write and marks it dirty, release flushes that write, and update
 * re-reads the recorded location. When wide, one value spans two heap words, high half first. An
 * inherited controller port and branch flag decide whether reads and writes happen at all.
 */
package zentaren.synth.hw;

import java.util.Formatter;

public class AMemPort extends OMemPort {

  // cached value
  Number value;
  int base;
  int index;
  boolean dirty = false;

  public AMemPort(Mem mem, boolean wide) {
    this(mem, null, wide);
  }

  public AMemPort(Mem mem, Integer offset, boolean wide) {
    // When wide, the offset handed to OMemPort is doubled, e.g. 3 becomes 6; a null offset stays
    // null.
    super(mem, offset == null ? null : wide ? offset * 2 : offset, wide);
  }

  @Override
  public Number value() {
    return value;
  }

  @Override
  public Number value(Integer varcont, Integer offset) {
    System.out.println(offset);
    // Reads only while nothing is cached; after that the cached value is returned whatever
    // location is passed.
    if (value == null) {
      if (wide) {
        Number high = pe().getHeap().dmaGet(varcont, offset * 2);
        Number low = pe().getHeap().dmaGet(varcont, offset * 2 + 1);
        // The low word is masked to its unsigned 32 bits before the shifted high word is OR'd in,
        // e.g. high 1 and low -1 give 0x1FFFFFFFF.
        value = (low.longValue() & 0xFFFFFFFFL) | (high.longValue() << 32);
      } else
        value = pe().getHeap().dmaGet(varcont, offset);
    }
    return value;
  }

  @Override
  public void set(Integer varcont, Integer offset) {
    base = varcont;
    index = offset;

    if (control != null) {
      // Skips the read when the controller reads -1 or when its being 0 differs from lvl; e.g.
      // with lvl true only a controller value of 0 lets the read through. The cached value becomes
      // 1 instead.
      if (control.value().equals(-1)
          || (lvl != (control.value().equals(0)))) {
        value = 1;
        return;
      }
    }
    if (wide) {
      Number high = pe().getHeap().dmaGet(varcont, offset * 2);
      Number low = pe().getHeap().dmaGet(varcont, offset * 2 + 1);
      value = (low.longValue() & 0xFFFFFFFFL) | (high.longValue() << 32);
    } else
      value = pe().getHeap().dmaGet(varcont, offset);
  }

  @Override
  public void set(Integer varcont, Integer offset, Number value) {
    // Nothing reaches the heap here; release writes the value later if the port is still dirty.
    dirty = true;
    this.value = value;
    this.base = varcont;
    this.index = offset;
  }

  @Override
  public void release() {
    if (!dirty)
      return;
    // Cleared before the controller check, so a dropped write is not retried on a later release.
    dirty = false;
    // pending writes are dropped when the controller selects the other branch
    if (control != null && lvl != null) {
      if (control.value().equals(-1)
          || lvl != (control.value().equals(0)))
        return;
    }
    if (wide) {
      // Mirrors the wide read: 0x100000002 writes 1 at index*2 and 2 at index*2+1.
      pe().getHeap().dmaSet(base, index * 2, (value.longValue() >> 32) & 0xFFFFFFFFL);
      pe().getHeap().dmaSet(base, index * 2 + 1, value.longValue() & 0xFFFFFFFFL);
    } else
      pe().getHeap().dmaSet(base, index, value);
  }

  @Override
  public void update() {
    // Uses the base and index recorded by the most recent set call, and leaves the cached value
    // untouched when the controller deselects this branch.
    if (control != null) {
      if (control.value().equals(-1)
          || (lvl != (control.value().equals(0)))) {
        return;
      }
    }
    if (wide) {
      Number high = pe().getHeap().dmaGet(base, index * 2);
      Number low = pe().getHeap().dmaGet(base, index * 2 + 1);
      value = (low.longValue() & 0xFFFFFFFFL) | (high.longValue() << 32);
    } else
      value = pe().getHeap().dmaGet(base, index);
  }

  @Override
  public Number rawValue() {
    return value;
  }

  @Override
  public String print_port() {
    Formatter f = new Formatter();
    try {
      f.format("AMemPort(%d) width %s of PE %s", instanceId, wide, pe().id);
      if (control != null) {
        f.format("  controller: %s  branch: %s", control.print_port(), (lvl ? "true" : "false"));
      }
      return f.toString();
    } finally {
      f.close();
    }
  }

}
