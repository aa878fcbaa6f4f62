// Stand-in for Minecraft's HoverEvent: the text shown when hovering over a piece of chat.
package net.minecraft.network.chat;

public final class HoverEvent {
    final Action<Component> action;
    final Component text;

    public HoverEvent(Action<Component> action, Component text) {
        this.action = action;
        this.text = text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent h && h.action == action && h.text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    public static final class Action<T> {
        /**
         * Only show_text exists here; Minecraft also has show_item and show_entity.
         */
        public static final Action<Component> f_130831_ = new Action<>("show_text");

        final String name;

        private Action(String name) {
            this.name = name;
        }
    }
}
