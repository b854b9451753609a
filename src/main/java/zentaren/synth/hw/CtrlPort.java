package zentaren.synth.hw;

/**
 * This is a controllable port. Each Controllable port has a control. The physical
 * realisation this could entail is a series of multiplexers which select the values
 * to be transmitted to the PE.
 *
 * The value of this Port is only passed to PE when there is a lvl indicating
 * true or false on the control port.
 *
 */
public class CtrlPort extends CPort implements ControllablePort {

    private final CPort      control;
    private       String     creator;
    private boolean lvl; // Transduction function of the control. When this is met the value is passed.
    private boolean shortCircuitEvaluation = false;
    private boolean mn_decision;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public CPort getControl() {
        return control;
    }

    public CtrlPort(CPort ctrl) {
        this.control = ctrl;
    }

    /**
     * The level is stored inverted. With (ctrl, false) the port passes only on a control of 1, and
     * with (ctrl, true) only on other values. The one-argument form behaves like (ctrl, true).
     */
    public CtrlPort(CPort ctrl, boolean lvl) {
        this.control = ctrl;
        this.lvl = !lvl;
    }

    public Number value() throws Pagefault
    {
        if (!shortCircuitEvaluation)
        {
            // Outside short-circuit mode a control of -1 blocks whatever the level. A Pagefault
            // from control.value() propagates.
            if (control != null && (lvl != control.value().equals(1) || control.value().equals(-1)))
                return -1;
            else
                return super.value();
        } else {
            // A blocked port whose stored level equals (control == 0) yields the fixed decision 0
            // or 1 instead of -1. In this mode a control of -1 does not block when the stored
            // level is false.
            if (control != null && lvl != control.value().equals(1))
                if (lvl == control.value().equals(0))
                    return mn_decision ? 0 : 1;
                else
                    return -1;
            else
                return super.value();
        }
    }

    public Number peek() {
        // Same rules as value(), but the control is only peeked. A null peek counts as no control.
        Number control_peek = control != null ? control.peek() : null;

        if (!shortCircuitEvaluation)
        {
            if (control_peek != null && (lvl != control_peek.equals(1) || control_peek.equals(-1)))
                return -1;
            else
                return super.value();
        } else {
            if (control_peek != null && lvl != control_peek.equals(1))
                if (lvl == control_peek.equals(0))
                    return mn_decision ? 0 : 1;
                else
                    return -1;
            else
                return super.value();
        }
    }

    @Override
    public String print_port() {
        return String.format("CtrlPort %d controller: %d", instanceId, control != null ? control.instanceId : -1);
    }

    public String print(String s)
    {
        String erg = s + "CtrlPort " + creator + " " +  instanceId + " " + peek() + "\n";
        if (control != null) {
            if (control instanceof CtrlPort)
            {
                // Nested controllers indent by three more spaces each.
                erg = erg + ((CtrlPort)control).print(s + "   ");
            } else
            {
                erg = erg + s + "    CPort";
            }
        } else
            erg = erg + s + "    Null";
        return erg;
    }

    public void setShortCircuitEvaluation(boolean sce, boolean mn_decision) {
        this.mn_decision = mn_decision;
        shortCircuitEvaluation = sce;
    }

}
