/*
 * Static client-side registry of open dialog screens keyed by NPC id, plus one-shot flags that
 * suppress an NPC's next automatic opening.
 */
package club.melvorio.mc.mamizou.client.gui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class DialogScreens {
    private DialogScreens() {}

    private static final Map<String, DialogScreen> OPEN = new HashMap<>();
    private static final Set<String> AUTO_OPEN_SUPPRESSED = new HashSet<>();

    public static void register(DialogScreen s) { OPEN.put(s.getNpcId(), s); }
    /**
     * Removes only if the id still maps to this exact screen, so an older screen cannot unregister
     * a newer one.
     */
    public static void unregister(DialogScreen s) { if (s != null) OPEN.remove(s.getNpcId(), s); }
    public static DialogScreen get(String npcId) { return OPEN.get(npcId); }

    public static void suppressAutoOpen(String npcId) {
        if (npcId != null && !npcId.isBlank()) AUTO_OPEN_SUPPRESSED.add(npcId);
    }
    /**
     * True once per suppressed id, since consuming removes it.
     */
    public static boolean consumeSuppression(String npcId) { return AUTO_OPEN_SUPPRESSED.remove(npcId); }
}
