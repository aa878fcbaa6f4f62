// Stand-in for Minecraft's Component: chat text made of contents, a style and siblings; getString() renders it in English.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Components render and copy themselves by walking their contents and then their siblings, and
 * Serializer turns them to and from JSON by recursing into arguments, hover text and extra. The
 * JSON here holds only text, translate, fallback, with, color, clickEvent, hoverEvent and extra;
 * Minecraft also writes and reads bold, italic and the other style flags, insertion and font,
 * which this stub drops.
 */
public interface Component extends FormattedText {

    ComponentContents m_214077_();

    List<Component> m_7360_();

    Style m_7383_();

    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(m_214077_().render());
        for (Component sibling : m_7360_()) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    default MutableComponent m_6881_() {
        MutableComponent copy = MutableComponent.m_237204_(m_214077_()).m_6270_(m_7383_());
        for (Component sibling : m_7360_()) {
            copy.m_7220_(sibling);
        }
        return copy;
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    static MutableComponent m_237113_(String text) {
        return MutableComponent.m_237204_(new LiteralContents(text));
    }

    static MutableComponent m_237115_(String key) {
        return m_264642_(key, null);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return m_264642_(key, null, args);
    }

    static MutableComponent m_264642_(String key, @Nullable String fallback, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, fallback, args));
    }

    /** The JSON form, as it goes over the network. */
    final class Serializer {
        private Serializer() {
        }

        public static String m_130703_(Component c) {
            return tree(c).toString();
        }

        public static MutableComponent m_130701_(String json) {
            return read(JsonParser.parseString(json));
        }

        private static JsonElement tree(Component c) {
            JsonObject o = new JsonObject();
            if (c.m_214077_() instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.m_264577_() != null) o.addProperty("fallback", t.m_264577_());
                if (t.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.m_237523_()) {
                        with.add(arg instanceof Component a ? tree(a) : new JsonPrimitive(String.valueOf(arg)));
                    }
                    o.add("with", with);
                }
            } else {
                o.addProperty("text", c.m_214077_().render());
            }
            Style s = c.m_7383_();
            if (s.color != null) o.addProperty("color", s.color.name().toLowerCase());
            if (s.click != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", s.click.action().name().toLowerCase());
                click.addProperty("value", s.click.value());
                o.add("clickEvent", click);
            }
            if (s.hover != null) {
                JsonObject hover = new JsonObject();
                hover.addProperty("action", s.hover.action.name);
                hover.add("contents", tree(s.hover.text));
                o.add("hoverEvent", hover);
            }
            if (!c.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                c.m_7360_().forEach(sibling -> extra.add(tree(sibling)));
                o.add("extra", extra);
            }
            return o;
        }

        private static MutableComponent read(JsonElement e) {
            if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                JsonArray with = o.has("with") ? o.getAsJsonArray("with") : new JsonArray();
                Object[] args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = with.get(i).isJsonPrimitive() ? with.get(i).getAsString() : read(with.get(i));
                }
                c = m_264642_(o.get("translate").getAsString(),
                        o.has("fallback") ? o.get("fallback").getAsString() : null, args);
            } else {
                // Minecraft also reads score, selector, keybind and nbt objects; here an object
                // with neither translate nor text has no text to read and fails.
                c = m_237113_(o.get("text").getAsString());
            }
            Style s = Style.f_131099_;
            // Only named colours parse here; a hex colour, which Minecraft accepts, makes valueOf
            // throw.
            if (o.has("color")) s = s.m_131140_(ChatFormatting.valueOf(o.get("color").getAsString().toUpperCase()));
            if (o.has("clickEvent")) {
                JsonObject click = o.getAsJsonObject("clickEvent");
                s = s.m_131142_(new ClickEvent(ClickEvent.Action.valueOf(click.get("action").getAsString().toUpperCase()),
                        click.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                // Every hover event is read as show_text whatever its action, unlike Minecraft,
                // which also keeps show_item and show_entity.
                s = s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, read(o.getAsJsonObject("hoverEvent").get("contents"))));
            }
            c.m_6270_(s);
            if (o.has("extra")) {
                o.getAsJsonArray("extra").forEach(sibling -> c.m_7220_(read(sibling)));
            }
            return c;
        }
    }
}
