/*
 * Lazily creates one shared DialogueEngineImpl on the first get using double-checked locking.
 * Because the field is volatile, other threads see the fully built instance.
 */
package club.melvorio.mc.mamizou.dialogue.api;

import club.melvorio.mc.mamizou.dialogue.engine.DialogueEngineImpl;

public final class DialogueEngines {
    private static volatile DialogueEngine INSTANCE;
    private DialogueEngines() {}
    public static DialogueEngine get() {
        if (INSTANCE == null) {
            synchronized (DialogueEngines.class) {
                if (INSTANCE == null) INSTANCE = new DialogueEngineImpl();
            }
        }
        return INSTANCE;
    }
}
