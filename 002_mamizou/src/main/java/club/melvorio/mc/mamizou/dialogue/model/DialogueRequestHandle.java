package club.melvorio.mc.mamizou.dialogue.model;

import java.util.UUID;

/**
 * Immutable handle representing a single in-flight dialogue request.
 */
public record DialogueRequestHandle(
        String npcId,
        UUID player,
        int requestId,
        long createdAtMs
) {
}
