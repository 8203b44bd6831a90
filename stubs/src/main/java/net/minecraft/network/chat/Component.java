// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Component (only what the mods call).
package net.minecraft.network.chat;

public interface Component {
    /** Plain text: literal text, or the translation with its arguments filled. */
    String getString();

    static MutableComponent literal(String text) {
        return MutableComponent.ofLiteral(text);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.ofTranslatable(key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslatable(key, args);
    }

    static MutableComponent empty() {
        return MutableComponent.ofLiteral("");
    }
}
