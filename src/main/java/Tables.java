public interface Tables
{
    public static final int[] sizeTable = { 12, 8 };
    public static final int[] indexTable = { 14, 9, 1, 0, 5, 7, 13, 2 };
    public static final int[] offsetTable = { 9, 0, 21, 5, 10 };
}
