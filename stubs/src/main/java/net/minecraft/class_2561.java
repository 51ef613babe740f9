// Stand-in for Minecraft's Text (intermediary class_2561): a chat message.
package net.minecraft;

public interface class_2561 {
    /** literal */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** empty */
    static class_5250 method_43473() {
        return new class_5250("");
    }

    /** The plain text of this part and every part appended to it. */
    String getString();
}
