// Stand-in for Minecraft's HoverEvent (intermediary class_2568): what hovering over a text shows.
package net.minecraft;

public record class_2568(class_5247 action, class_2561 contents) {
    public enum class_5247 {
        /** show text */
        field_24342
    }
}
