/*
 * Immutable description of where an NPC skin comes from: a source kind, the string that kind
 * interprets, and the arm model. The constructor rejects a null source or value and falls back to
 * STEVE for a null model, so none of the three getters returns null.
 */
package club.melvorio.mc.mamizou.skin;

import java.util.Objects;

/** Skin source data. */
public final class SkinData {
    /** Skin source type. */
    public enum SourceType { LOCAL_FILE, URL, PLAYER_NAME }
    /** Model arm type for skins (Steve: wide arms, Alex: slim arms). */
    public enum ModelType { STEVE, ALEX }

    private final SourceType sourceType;
    private final String value;
    private final ModelType modelType;

    public SkinData(SourceType sourceType, String value, ModelType modelType) {
        this.sourceType = Objects.requireNonNull(sourceType);
        this.value = Objects.requireNonNull(value);
        this.modelType = Objects.requireNonNullElse(modelType, ModelType.STEVE);
    }

    public SourceType getSourceType() { return sourceType; }
    public String getValue() { return value; }
    public ModelType getModelType() { return modelType; }

    @Override
    public String toString() {
        return "SkinData{sourceType=" + sourceType + ", value='" + value + "', modelType=" + modelType + "}";
    }
}
