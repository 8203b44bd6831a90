package club.melvorio.mc.mamizou.storage;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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
}
