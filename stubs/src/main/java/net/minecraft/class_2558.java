// Stand-in for Minecraft's ClickEvent (intermediary class_2558): what clicking a text does.
package net.minecraft;

public record class_2558(class_2559 action, String value) {
    public enum class_2559 {
        /** run command */
        field_11750
    }
}
