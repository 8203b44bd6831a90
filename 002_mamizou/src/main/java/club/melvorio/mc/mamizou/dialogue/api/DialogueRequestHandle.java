/*
 * Immutable record identifying one submitted request and when it was created.
 */
package club.melvorio.mc.mamizou.dialogue.api;

import java.util.UUID;

public record DialogueRequestHandle(String npcId, UUID player, int requestId, long createdAtMs) {}
