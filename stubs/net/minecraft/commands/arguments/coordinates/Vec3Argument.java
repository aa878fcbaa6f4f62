// Stand-in for Minecraft's Vec3Argument: three coordinates, each absolute or relative to the source ("~", "~5").
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    /** The typed numbers, and which of them count from the source's position. */
    public record Coordinates(double[] value, boolean[] relative) {
    }

    /**
     * Unlike Minecraft, whole absolute x and z get no +0.5 centring, and '^' local coordinates are
     * refused.
     */
    public static Vec3Argument m_120841_() {
        return new Vec3Argument();
    }

    public static Vec3 m_120844_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Coordinates c = context.getArgument(name, Coordinates.class);
        Entity entity = context.getSource().m_81373_();
        // Relative parts count from the entity, or from 0,0,0 without one; Minecraft uses the
        // source's own position.
        Vec3 at = entity == null ? Vec3.f_82478_ : entity.m_20182_();
        double[] base = {at.f_82479_, at.f_82480_, at.f_82481_};
        double[] v = new double[3];
        for (int i = 0; i < 3; i++) {
            v[i] = c.value()[i] + (c.relative()[i] ? base[i] : 0);
        }
        return new Vec3(v[0], v[1], v[2]);
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] value = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    throw reader.error("Incomplete (expected 3 coordinates)");
                }
                reader.skip();
            }
            relative[i] = reader.canRead() && reader.peek() == '~';
            if (relative[i]) {
                reader.skip();
            }
            value[i] = relative[i] && (!reader.canRead() || reader.peek() == ' ') ? 0 : reader.readDouble();
        }
        return new Coordinates(value, relative);
    }
}
