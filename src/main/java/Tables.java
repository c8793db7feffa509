/**
 * Constant item code lists, one ordered int array per menu.
 */
public interface Tables
{
    public static final int[] modeItems = { 12, 8 };
    public static final int[] mainMenuItems = { 14, 9, 1, 0, 5, 7, 13, 2 };
    public static final int[] gameMenuItems = { 9, 0, 21, 5, 10 };
}
