package club.melvorio.mc.mamizou.storage;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** JSON utilities (centralized Gson configuration). */
public final class JsonUtils {
    private JsonUtils() {}

    /**
     * Java camelCase fields become snake_case keys, e.g. systemPrompt is written as system_prompt.
     * HTML escaping is off, so <, > and & are written literally.
     */
    public static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .disableHtmlEscaping()
            .create();

    /** Copies a file that could not be read to <name>.bak, so a later save over it loses nothing. */
    public static void keepAside(Path path) {
        try { Files.copy(path, path.resolveSibling(path.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING); } catch (Exception ignored) {}
    }
}
