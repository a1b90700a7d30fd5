/**
 * Shares one constant array of four integer key codes with implementing classes.
 */
interface KeyTable {

    public static final int keys[] = {
        -64, 
        115, 
        64, 
        118
    };
}
