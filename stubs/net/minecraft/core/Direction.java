// Stand-in for Minecraft's Direction: the six block faces, with their axis and steps.
package net.minecraft.core;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, Axis.Y, -1),
    UP(0, 1, 0, Axis.Y, -1),
    NORTH(0, 0, -1, Axis.Z, 2),
    SOUTH(0, 0, 1, Axis.Z, 0),
    WEST(-1, 0, 0, Axis.X, 1),
    EAST(1, 0, 0, Axis.X, 3);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final Axis axis;
    /** Horizontal index, clockwise from south; -1 for up and down. */
    private final int horizontal;

    Direction(int stepX, int stepY, int stepZ, Axis axis, int horizontal) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.axis = axis;
        this.horizontal = horizontal;
    }

    private static Direction byHorizontal(int index) {
        for (Direction d : values()) {
            if (d.horizontal == Math.floorMod(index, 4)) return d;
        }
        throw new IllegalStateException();
    }

    public Direction m_122427_() {
        if (horizontal < 0) throw new IllegalStateException("Unable to get clockwise facing of " + this);
        return byHorizontal(horizontal + 1);
    }

    public Direction m_122428_() {
        if (horizontal < 0) throw new IllegalStateException("Unable to get counter-clockwise facing of " + this);
        return byHorizontal(horizontal - 1);
    }

    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public Axis m_122434_() {
        return axis;
    }

    public String m_122433_() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Yaw in degrees: south 0, west 90, north 180, east 270. */
    public float m_122435_() {
        return (horizontal & 3) * 90;
    }

    public int m_122429_() {
        return stepX;
    }

    /**
     * Package-private in this stub, unlike Minecraft's Direction, whose getStepY is public.
     */
    int stepY() {
        return stepY;
    }

    public int m_122431_() {
        return stepZ;
    }

    @Override
    public String m_7912_() {
        return m_122433_();
    }

    public enum Axis implements StringRepresentable {
        X, Y, Z;

        @Override
        public String m_7912_() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
