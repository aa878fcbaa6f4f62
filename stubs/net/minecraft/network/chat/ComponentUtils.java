// Stand-in for Minecraft's ComponentUtils: joining components.
package net.minecraft.network.chat;

import java.util.Collection;

public final class ComponentUtils {
    private ComponentUtils() {
    }

    /** The components one after another, with the separator between them. */
    public static Component m_178433_(Collection<? extends Component> list, Component separator) {
        MutableComponent out = Component.m_237119_();
        boolean first = true;
        for (Component c : list) {
            if (!first) out.m_7220_(separator);
            out.m_7220_(c);
            first = false;
        }
        return out;
    }
}
