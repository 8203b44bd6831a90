/*
 * Immutable holder for a skin URL, a cape URL and a slim-arm flag, set once in the constructor and
 * read through getters. Nothing is validated, so either URL may be null as passed; toString quotes
 * both URLs for logging.
 */
package club.melvorio.mc.mamizou.mojang;

/**
 * 简单的玩家皮肤信息载体，包含皮肤 URL、披风 URL 和是否为 Slim（细手臂）标记。
 */
public final class PlayerSkinInfo {
    private final String skinUrl;
    private final String capeUrl;
    private final boolean slim;

    public PlayerSkinInfo(String skinUrl, String capeUrl, boolean slim) {
        this.skinUrl = skinUrl;
        this.capeUrl = capeUrl;
        this.slim = slim;
    }

    public String getSkinUrl() {
        return skinUrl;
    }

    public String getCapeUrl() {
        return capeUrl;
    }

    public boolean isSlim() {
        return slim;
    }

    @Override
    public String toString() {
        return "PlayerSkinInfo{"
                + "skinUrl='" + skinUrl + '\''
                + ", capeUrl='" + capeUrl + '\''
                + ", slim=" + slim
                + '}';
    }
}
