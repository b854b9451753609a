/*
 * Sorts instruction bytes into folding categories and measures how many leading instructions can
 * be folded into one group. getFoldingTypeOf maps one byte to a category constant, and
 * detectSequenceType walks the inherited instFoldingType array of such categories with a small
 * state machine, leaving the group size in the inherited length field. The machine accepts a run
 * of prolog entries followed by operation and consuming entries, and the first entry that does not
 * fit ends the group without being counted.
 */
package zentaren.components;

import zentaren.communication.Core;

public class POCDetector extends PatternFoldingJavaTokenMachine.PatternDetector {

  /**
   * Category codes returned by getFoldingTypeOf and matched in detectSequenceType; P, OE and C can
   * open or extend a group, while OT always ends it. OB and OC are never returned by
   * getFoldingTypeOf here.
   */
  public static final int FOLDING_TYPE_P = 1;
  public static final int FOLDING_TYPE_OB = 2;
  public static final int FOLDING_TYPE_OC = 3;
  public static final int FOLDING_TYPE_OE = 4;
  public static final int FOLDING_TYPE_OT = 5;
  public static final int FOLDING_TYPE_C = 6;

  /**
   * Scanner states of detectSequenceType; st_end means the entry just read closed the group, so
   * the next pass backs length off by one.
   */
  static final int st_init = 0; // Start (kein Prolog)
  static final int st_p = 1;    // Prolog
  static final int st_ob = 2;   // Operandenbeschaffung
  static final int st_oe = 3;   // Operandenentnahme
  static final int st_oc = 4;
  static final int st_c = 5;
  static final int st_end = 6;  // Ende der Bearbeitung
  
  public POCDetector(Core core) {
    super(core);
  }

  @Override
  protected int getFoldingTypeOf(byte codebyte) {
    // Java bytes are signed, so codes above 127 show up as negative cases; each listed code gets a
    // fixed category and every unlisted code falls through to the default.
    switch (codebyte) {
      case -128:
      case -127:
      case -126:
      case -125:
      case -108:
      case -107:
      case -106:
      case -105:
      case -104:
      case 96:  // Integer add
      case 97:  // Long add
      case 98:
      case 99:
      case 100: // Integer sub
      case 101: // Long sub
      case 102:
      case 103:
      case 104: // Integer mult
      case 105: // Long mult
      case 106:
      case 107:
      case 108: // Integer div
      case 109: // Long div
      case 110:
      case 111:
      case 112: // Integer rem
      case 113: // Long rem
      case 114:
      case 115:
      case 116: // Int/Long neg.
      case 117:
      case 118:
      case 119:
      case 120: // Int/Long shift
      case 121:
      case 122:
      case 123: // Int/Long shift
      case 124:
      case 125:
      case 126:
      case 127:
          return FOLDING_TYPE_OE;

      case -124:
          return FOLDING_TYPE_OT;

      case -123: // Typumwandlung
      case -122:
      case -121:
      case -120:
      case -119:
      case -118:
      case -117:
      case -116:
      case -115:
      case -114:
      case -113:
      case -112:
      case -111:
      case -110:
      case -109:
          return FOLDING_TYPE_OE;

      case -103: // Vergleich mit 0
      case -102:
      case -101:
      case -100:
      case -99:
      case -98:
      case -58:
        return FOLDING_TYPE_OT;

      case -97:  // Vergleich 2x i
      case -96:
      case -95:
      case -94:
      case -93:
      case -92:
      case -91:
      case -90:
        return FOLDING_TYPE_OT;

      case -89:
      case -56:
        return FOLDING_TYPE_OT;

      case -88:
      case -87:
      case -55:
        return FOLDING_TYPE_OT;

      case -84:
      case -83:
      case -82:
      case -81:
      case -80:
      case -12:
      case -11:
        return FOLDING_TYPE_OT;

      case -79:
      case -10:
        return FOLDING_TYPE_OT;

      case -71:
      case -42:
      case -41:
      case -40:
      case -39:
      case -8:
      case -7:
      case -6:
      case -5:
        return FOLDING_TYPE_OT;

      case -66: // arraylength
      case -51:
      case -50:
      case -48:
      case -46:
      case -44:
      case -29:
        return FOLDING_TYPE_P;

      case -62:
      case -61:
      case -9:
      case -4:
      case -3:
      case -2:
      case -1:
        return FOLDING_TYPE_OT;

      case -54:
      case -53:
      case -52:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
        return FOLDING_TYPE_P;

      case -49:
      case -47:
      case -45:
      case -43:
      case -28:
      case -19:
        return FOLDING_TYPE_C;

      case -38:
      case -37:
      case -36:
      case -35:
      case -34:
      case -33:
      case -32:
        return FOLDING_TYPE_OT;

      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
        return FOLDING_TYPE_P;
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
        return FOLDING_TYPE_P;
      case 46:  // iaload
      case 47:
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
        return FOLDING_TYPE_P;

      case 54:  // istore
      case 55:  // lstore
      case 56:  // fstore
      case 57:  // dstore
      case 58:  // astore
        return FOLDING_TYPE_C;

      case 59:  // istore
      case 60:  // istore
      case 61:  // istore
      case 62:  // istore
      case 63:  // lstore
      case 64:  // lstore
      case 65:  // lstore
      case 66:  // lstore
      case 67:  // fstore
      case 68:  // fstore
      case 69:  // fstore
      case 70:  // fstore
      case 71:  // dstore
      case 72:  // dstore
      case 73:  // dstore
      case 74:  // dstore
      case 75:  // astore
      case 76:  // astore
      case 77:  // astore
      case 78:  // astore
        return FOLDING_TYPE_C;

      case 79:  // iastore
      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
      case 85:
      case 86:
        return FOLDING_TYPE_C;

      // Unlisted codes are treated as group terminators, so such an instruction ends any group
      // before it.
      default:
        return FOLDING_TYPE_OT;
    }
  }

  /**
   * Entries are consumed left to right until a FOLDING_TYPE_NONE entry, the end of the array, or a
   * return from st_end. Example with categories P, OE, OT, X: P gives st_p, OE gives st_oe, OT
   * gives st_end, then at X length drops from 3 to 2, so the group is the first two instructions.
   */
  @Override
  protected void detectSequenceType() {
    int byte_type[] = instFoldingType;
    int state = st_init;
    // length serves as both loop index and result, so it must start at zero on every call.
    length = 0;


    while (length < byte_type.length) {
      int type = byte_type[ length ];

      // A NONE entry stops the scan just like the array end; the assignment after the loop then
      // decides the result.
      if (type == FOLDING_TYPE_NONE) {
        break;
      }


      switch (state) {
        case st_init:
        // The start and prolog states share handling, so any number of P entries in a row keeps
        // the machine in st_p; a category not listed below leaves the state unchanged.
        case st_p:
          switch (type) {

            // **** EXIT ****

            case FOLDING_TYPE_OT:
              // As the very first entry, OT yields a length of 0, whether or not more entries
              // follow.
              state = st_end;
              break;

            // **** CONTINUE STATE_P ****

            case FOLDING_TYPE_P:
              state = st_p;
              break;

              // **** CONTINUE STATE_OB ****
            case FOLDING_TYPE_OB:
              state = st_ob;
              break;

            // **** CONTINUE STATE_OC ****

            case FOLDING_TYPE_OC:
              state = st_oc;
              break;

            // **** CONTINUE STATE_OE ****

            case FOLDING_TYPE_OE:
              state = st_oe;
              break;

            // **** CONTINUE STATE_C ****

            case FOLDING_TYPE_C:
              state = st_c;
              break;

            default:
          }
          break;

        // Every entry after an operand-fetch entry ends the group, so the fetch entry is the
        // group's last member.
        case st_ob:
          switch (type) {

            // **** EXIT ****

            default:
              state = st_end;
              break;
          }
          break;

        // From st_oe only a C entry extends the group; anything else closes it.
        case st_oe:
          switch (type) {

            // **** CONTINUE STATE_C ****

            case FOLDING_TYPE_C:
              state = st_c;
              break;

            // **** EXIT ****

            default:
              state = st_end;
              break;
          }
          break;

        case st_oc:
          switch (type) {

            // **** CONTINUE STATE_OE ****

            case FOLDING_TYPE_C:
              state = st_oe;
              break;

            // **** EXIT ****

            default:
              state = st_end;
              break;
          }
          break;

        // st_c accepts nothing further, so a C entry is the last member of its group.
        case st_c:
          switch (type) {

            // **** CONTINUE STATE_END ****

            default:
              state = st_end;
              break;
          }
          break;

        // Reached on the pass after the state became st_end; length then points one past the
        // terminating entry, so subtracting one counts only the entries before that terminator.
        case st_end:
          // Ende der Übertragung erreicht.
          length = length - 1;
          return;

        default:
      }

      // If the loop ends without returning, length equals the number of entries read; in st_end
      // the final one was the terminator and is dropped, otherwise the result falls back to 1,
      // e.g. P, OE, C followed by NONE gives 1, not 3.
      length++;
    }

    // Alle Instruktionsbytes bis MAX aufgebraucht
    length = state == st_end ? length - 1 : 1;
  }
  
}
