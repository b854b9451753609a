/*
 * Operation codes 0 to 14 that IOUnit switches on: PRINT_ codes print a value, PRINTLN_ codes add
 * a newline, and PRINTLN alone prints an empty line.
 */
package zentaren.components;

public interface IOUnit_const
{
    public final static int PRINT_BOOLEAN = 0;
    public final static int PRINT_CHAR = 1;
    public final static int PRINT_CHAR_ARRAY = 2;
    public final static int PRINT_DOUBLE = 3;
    public final static int PRINT_FLOAT = 4;
    public final static int PRINT_INT = 5;
    public final static int PRINT_LONG = 6;
    public final static int PRINTLN = 7;
    public final static int PRINTLN_BOOLEAN = 8;
    public final static int PRINTLN_CHAR = 9;
    public final static int PRINTLN_CHAR_ARRAY = 10;
    public final static int PRINTLN_DOUBLE = 11;
    public final static int PRINTLN_FLOAT = 12;
    public final static int PRINTLN_INT = 13;
    public final static int PRINTLN_LONG = 14;
}
