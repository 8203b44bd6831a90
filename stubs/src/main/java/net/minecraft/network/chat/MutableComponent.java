// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.MutableComponent (only what the mods call).
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Objects;

public class MutableComponent implements Component {
    private final String text;   // literal text, or null for a translatable one
    private final String key;
    private final Object[] args;

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent ofLiteral(String text) {
        return new MutableComponent(text, null, null);
    }

    static MutableComponent ofTranslatable(String key, Object[] args) {
        return new MutableComponent(null, key, args == null ? new Object[0] : args.clone());
    }

    @Override
    public String getString() {
        if (text != null) return text;
        // The key is always looked up in Lang's en_us table, while Minecraft uses whatever
        // Language instance is currently loaded.
        String format = Lang.get(key);
        return format == null ? key : Lang.format(format, args);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MutableComponent c)) return false;
        return Objects.equals(text, c.text) && Objects.equals(key, c.key) && Arrays.equals(args, c.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key) * 31 + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return text != null ? "literal{" + text + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
