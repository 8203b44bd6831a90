/*
 * Carries the data shown with one postcard shot. The safe accessors return an empty string in
 * place of a null region or question.
 */
package club.melvorio.mc.hatate.client.postcard;

public record PostcardMeta(long shotId,
                           String region,
                           double distance,
                           String question) {
    public String safeRegion() { return region == null ? "" : region; }
    public String safeQuestion() { return question == null ? "" : question; }
}
