// Stand-in for Minecraft's InteractionResultHolder: the stack that an item's use leaves.
package net.minecraft.world;

public class InteractionResultHolder<T> {
    private final T object;

    public InteractionResultHolder(T object) {
        this.object = object;
    }

    public static <T> InteractionResultHolder<T> m_19092_(T object, boolean isClientSide) {
        return new InteractionResultHolder<>(object);
    }

    public T getObject() {
        return object;
    }
}
