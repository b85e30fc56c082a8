/*
 * Float spacing values assigned once in the static initializer; the abstract class only holds
 * them, and aliases copy another constant instead of repeating its number.
 */
package app.kompakt.cameraplus.ui;

public abstract class Space {
    public static final float Margin;
    public static final float Header;
    public static final float Rule;
    /** Same as {@link #Header}. */
    public static final float BackSlot;
    /** Same as {@link #Header} and {@link #BackSlot}. */
    public static final float Row;
    public static final float DividerEnd;
    public static final float Section;
    /** Same as {@link #DividerEnd}. */
    public static final float PageSliver;
    public static final float GutterEnd;

    static {
        Margin = 16;
        Header = 64;
        Rule = 3;
        // Header must be assigned first, because reading a blank static final before its
        // assignment does not compile, so alias order matters.
        BackSlot = Header;
        Row = BackSlot;
        DividerEnd = 8;
        Section = 28;
        PageSliver = DividerEnd;
        GutterEnd = 4;
    }
}
