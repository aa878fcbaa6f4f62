// Stand-in for Minecraft's @GameTest: marks a game test method, with its structure template, its batch and its
// timeout in ticks (SRG names, as the mod's tests set them).
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** template */
    String m_177046_() default "";

    /** batch */
    String m_177043_() default "defaultBatch";

    /** timeoutTicks */
    int m_177042_() default 100;
}
