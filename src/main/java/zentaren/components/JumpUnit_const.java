/*
 * Operation numbers for the jump unit, covering zero tests, null tests and two-operand ICMP
 * comparisons; JumpUnit.getStates reflects over these fields to list the unit's states.
 */
package zentaren.components;

public interface JumpUnit_const {
   public static final int IFNE = 0;
   public static final int IFLT = 1;
   public static final int IFNONNULL = 2;
   public static final int ICMPGE = 3;
   public static final int ICMPEQ = 4;
   public static final int IFGE = 5;
   public static final int ICMPLE = 6;
   public static final int ICMPGT = 7;
   public static final int IFEQ = 8;
   public static final int IFLE = 9;
   public static final int IFNULL = 10;
   public static final int ICMPNE = 11;
   public static final int IFGT = 12;
   public static final int ICMPLT = 13;
}
