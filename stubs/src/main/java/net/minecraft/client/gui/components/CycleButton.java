// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.CycleButton: a press moves to the next value
// (wrapping round) and fires OnValueChange; setValue fires nothing (only what the mods call).
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final boolean displayOnlyValue;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index, T value,
                Function<T, Component> valueStringifier, boolean displayOnlyValue, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.index = index;
        this.value = value;
        this.valueStringifier = valueStringifier;
        this.displayOnlyValue = displayOnlyValue;
        this.onValueChange = onValueChange;
        updateMessage();
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) { return new Builder<>(valueStringifier); }

    @Override
    public void onPress() {
        // Always steps forward; Minecraft steps back one value while Shift is held.
        index = Math.floorMod(index + 1, values.size());
        value = values.get(index);
        updateMessage();
        onValueChange.onValueChange(this, value);
    }

    public T getValue() { return value; }

    public void setValue(T value) {
        int i = values.indexOf(value);
        if (i != -1) index = i;
        this.value = value;
        updateMessage();
    }

    private void updateMessage() {
        Component v = valueStringifier.apply(value);
        setMessage(displayOnlyValue ? v : Component.literal(name.getString() + ": " + v.getString()));
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> cycleButton, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();
        private T initialValue;
        private boolean displayOnlyValue;

        public Builder(Function<T, Component> valueStringifier) { this.valueStringifier = valueStringifier; }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withInitialValue(T initialValue) {
            this.initialValue = initialValue;
            return this;
        }

        public Builder<T> displayOnlyValue() {
            this.displayOnlyValue = true;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            if (values.isEmpty()) throw new IllegalStateException("No values for cycle button");
            T value = initialValue != null ? initialValue : values.getFirst();
            int index = Math.max(0, values.indexOf(value));
            return new CycleButton<>(x, y, width, height, name, values, index, value, valueStringifier, displayOnlyValue, onValueChange);
        }
    }
}
