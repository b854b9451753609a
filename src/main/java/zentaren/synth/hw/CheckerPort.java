/*
 * Checks a written value instead of storing it: with no control port, or when the control is not
 * -1 and its being 0 matches lvl, a 0 is accepted and any other value throws; otherwise writes are
 * ignored.
 */
package zentaren.synth.hw;

public class CheckerPort extends CPort implements ControllablePort {

	CPort ctrl;
	boolean lvl;

	public void write_control(CPort ctrl, boolean lvl) {
		this.ctrl = ctrl;
		this.lvl = lvl;
	}

	@Override
	public void set(Number v) {
		if (ctrl == null || (!ctrl.value().equals(-1) && (lvl == ctrl.value().equals(0)))) {
			if (v.intValue()==0) return;
			throw new RuntimeException("Assumed wrong Class for invokevirtual. Rollback needed but not yet implemented");
		}
	}

	@Override
	public CPort getControl() {
		return ctrl;
	}


}
