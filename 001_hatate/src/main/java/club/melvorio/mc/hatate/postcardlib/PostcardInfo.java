package club.melvorio.mc.hatate.postcardlib;

/**
 * 明信片展示用信息。
 *
 * @param region      区域名称，例如“像素南开”
 * @param distance    与截图点的距离
 * @param question    问题文本
 */
public record PostcardInfo(String region, double distance, String question) {

    /**
     * A null region becomes "", so callers can test isBlank directly.
     */
    public String safeRegion() {
        return region == null ? "" : region;
    }

    public String safeQuestion() {
        return question == null ? "" : question;
    }
}
