// Stand-in for Minecraft's MutableText (intermediary class_5250): text with a style and appended parts.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String content;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.EMPTY;

    class_5250(String content) {
        this.content = content;
    }

    /** append */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    /** formatted */
    public class_5250 method_27692(class_124 formatting) {
        style = style.method_10977(formatting);
        return this;
    }

    /** styled */
    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    @Override
    public String getString() {
        return render(false);
    }

    /**
     * The text as the stand-in server shows it: with {@code withCommands}, a part that runs a command
     * when clicked is followed by that command in parentheses, so it can be typed instead.
     */
    public String render(boolean withCommands) {
        StringBuilder text = new StringBuilder(content);
        if (withCommands && style.click() != null) {
            text.append(" (").append(style.click().value()).append(')');
        }
        for (class_2561 sibling : siblings) {
            text.append(sibling instanceof class_5250 mutable ? mutable.render(withCommands) : sibling.getString());
        }
        return text.toString();
    }
}
