/**
 * Writes trace lines to standard output, each prefixed with free heap memory after requesting
 * garbage collection.
 */
public final class DebugTrace
{
    public static final void logException(final Exception ex) {
        // A null exception message appears as the text null.
        trace("   !!! " + ex.getMessage());
    }

    public static final void trace(final String s) {
        System.gc();
        System.out.print("Trace memory (" + Runtime.getRuntime().freeMemory() + ") > ");
        System.out.println(s);
    }
}
