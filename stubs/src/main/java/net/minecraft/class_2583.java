// Stand-in for Minecraft's Style (intermediary class_2583): colour, bold, click and hover of a text.
package net.minecraft;

public record class_2583(class_124 color, Boolean bold, class_2558 click, class_2568 hover) {
    public static final class_2583 EMPTY = new class_2583(null, null, null, null);

    /** withColor */
    public class_2583 method_10977(class_124 color) {
        return new class_2583(color, bold, click, hover);
    }

    /** withBold */
    public class_2583 method_10982(Boolean bold) {
        return new class_2583(color, bold, click, hover);
    }

    /** withClickEvent */
    public class_2583 method_10958(class_2558 click) {
        return new class_2583(color, bold, click, hover);
    }

    /** withHoverEvent */
    public class_2583 method_10949(class_2568 hover) {
        return new class_2583(color, bold, click, hover);
    }
}
