// Stand-in for Mojang's Axis: a rotation about a fixed axis, as a JOML quaternion.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    /** Positive Y. */
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);
    /** Positive Z. */
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf m_252977_(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
