// Stand-in for Minecraft's Formatting (intermediary class_124): the text colours the mod uses.
package net.minecraft;

public enum class_124 {
    /** gray */
    field_1080,
    /** gold */
    field_1065,
    /** yellow */
    field_1054,
    /** green */
    field_1060,
    /** red */
    field_1061,
    /** aqua */
    field_1075
}
