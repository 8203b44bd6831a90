/*
 * Shows an editor for the server's API provider settings. init builds one row of widgets per
 * setting filled with placeholders, then asks the server for a snapshot; applySnapshotNoSecrets
 * later fills the open screen, records which secrets exist and what the player may edit, and
 * enables Save. rebuildVisibility hides the provider-specific rows and the secret rows, and render
 * draws labels that have to follow init's row order and spacing. onSave reads every box, turns the
 * secret boxes into keep, clear or replace values, sends one save packet and returns to the parent
 * screen without waiting for a reply.
 */
package club.melvorio.mc.mamizou.client.gui;

import club.melvorio.mc.mamizou.network.packet.RequestApiConfigPacket;
import club.melvorio.mc.mamizou.network.packet.SaveApiConfigPacket;
import club.melvorio.mc.mamizou.storage.ApiConfigStorage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class ApiConfigScreen extends Screen {
  /**
   * Character caps handed to setMaxLength for each group of boxes; LEN_BOOL only has to fit true
   * or false.
   */
  private static final int LEN_URL_LONG = 512;
  private static final int LEN_PATH = 256;
  private static final int LEN_MODEL = 256;
  private static final int LEN_SECRET = 512; // tokens / api keys
  private static final int LEN_VOLC_FIELD = 256;
  private static final int LEN_NUMERIC = 12;
  private static final int LEN_BOOL = 8;

  private CycleButton<ApiConfigStorage.Provider> providerBtn;
  private EditBox baseUrlBox;
  private EditBox pathBox;
  private EditBox modelBox;
  private EditBox maxMessagesBox;
  private EditBox maxCharsBox;
  // secrets
  private EditBox apiKeyBox;
  // volcengine
  private EditBox volcAppIdBox;
  private EditBox volcClusterBox;
  private EditBox volcWorkflowBox;
  private EditBox volcResultTypeBox;
  private EditBox volcShowUtterancesBox;
  private EditBox volcTimeoutBox;
  private EditBox volcTokenBox;

  private Button saveBtn;
  private Button closeBtn;

  private final Screen parent;
  /**
   * loaded stays false from init until a snapshot arrives, and together with configEditable it
   * gates Save in both rebuildVisibility and onSave.
   */
  private boolean loaded = false;
  /**
   * hasApiKey and hasVolcToken only pick the status word in the secret labels; the secret values
   * themselves never reach this screen.
   */
  private boolean hasApiKey = false;
  private boolean hasVolcToken = false;
  /**
   * secretsEditable shows or hides the secret boxes and configEditable decides whether Save is
   * active; both are set from the server snapshot.
   */
  private boolean secretsEditable = false;
  private boolean configEditable = false;

  public ApiConfigScreen(Screen parent) {
    super(Component.translatable("gui.mamizou.api_config.title"));
    this.parent = parent;
  }

  @Override
  protected void init() {
    // init runs again on resize, so old widgets are cleared first. The fields reset to
    // placeholders and Save waits again until the snapshot request at the end refills them.
    clearWidgets();
    loaded = false;

    // For a 400-pixel-wide window: formWidth = min(560, 360) = 360, xLabel = 200 - 180 = 20,
    // xField = 20 + 160 + 6 = 186, and fieldWidth = 360 - 160 - 6 - 4 = 190.
    int formWidth = Math.min(560, this.width - 40);
    int centerX = this.width / 2;
    int half = formWidth / 2;
    int labelWidth = 160;
    int gap = 6;
    int xLabel = centerX - half;
    int xField = xLabel + labelWidth + gap;
    int fieldWidth = formWidth - labelWidth - gap - 4; // 右侧留一点边

    // Rows start at the larger of 28 and one fourteenth of the height and step down by rowGap;
    // render recomputes the same y so each label sits beside its box.
    int y = Math.max(28, this.height / 14);
    int rowH = 20;
    int rowGap = 26;

    // A default config only supplies the provider shown before the snapshot replaces it.
    ApiConfigStorage.ApiConfig cfg = new ApiConfigStorage.ApiConfig();

    // Cycling the provider calls rebuildVisibility, so the Volcengine rows appear or disappear at
    // once.
    providerBtn = addRenderableWidget(CycleButton.builder((ApiConfigStorage.Provider p) -> Component.literal(p.name()))
        .withValues(ApiConfigStorage.Provider.values())
        .withInitialValue(cfg.provider)
        .create(xField, y, fieldWidth, rowH, Component.translatable("gui.mamizou.api_config.provider"), (btn, val) -> rebuildVisibility()));
    y += rowGap;
    baseUrlBox = new EditBox(this.font, xField, y, fieldWidth, rowH, Component.translatable("gui.mamizou.api_config.base_url"));
    baseUrlBox.setValue("Loading...");
    baseUrlBox.setMaxLength(LEN_URL_LONG);
    addRenderableWidget(baseUrlBox);
    y += rowGap;
    pathBox = new EditBox(this.font, xField, y, fieldWidth, rowH, Component.translatable("gui.mamizou.api_config.api_path"));
    pathBox.setValue("Loading...");
    pathBox.setMaxLength(LEN_PATH);
    addRenderableWidget(pathBox);
    y += rowGap;
    modelBox = new EditBox(this.font, xField, y, fieldWidth, rowH, Component.translatable("gui.mamizou.api_config.model"));
    modelBox.setValue("Loading...");
    modelBox.setMaxLength(LEN_MODEL);
    addRenderableWidget(modelBox);
    y += rowGap;
    maxMessagesBox = new EditBox(this.font, xField, y, fieldWidth, rowH, Component.translatable("gui.mamizou.api_config.max_messages"));
    maxMessagesBox.setValue("...");
    maxMessagesBox.setMaxLength(LEN_NUMERIC);
    addRenderableWidget(maxMessagesBox);
    y += rowGap;
    maxCharsBox = new EditBox(this.font, xField, y, fieldWidth, rowH, Component.translatable("gui.mamizou.api_config.max_chars"));
    maxCharsBox.setValue("...");
    maxCharsBox.setMaxLength(LEN_NUMERIC);
    addRenderableWidget(maxCharsBox);
    y += rowGap;
    apiKeyBox = new EditBox(this.font, xField, y, fieldWidth, rowH, Component.translatable("gui.mamizou.api_config.api_key"));
    // <unchanged> is the sentinel prepareSecret turns into an empty string, which tells the server
    // to keep the stored secret.
    apiKeyBox.setValue("<unchanged>");
    apiKeyBox.setMaxLength(LEN_SECRET);
    addRenderableWidget(apiKeyBox);
    y += rowGap;
    volcTokenBox = new EditBox(this.font, xField, y, fieldWidth, rowH, Component.translatable("gui.mamizou.api_config.volc_token"));
    volcTokenBox.setValue("<unchanged>");
    volcTokenBox.setMaxLength(LEN_SECRET);
    addRenderableWidget(volcTokenBox);
    y += rowGap;
    volcAppIdBox = new EditBox(this.font, xField, y, fieldWidth, rowH, Component.translatable("gui.mamizou.api_config.volc_app_id"));
    volcAppIdBox.setValue("...");
    volcAppIdBox.setMaxLength(LEN_VOLC_FIELD);
    addRenderableWidget(volcAppIdBox);
    y += rowGap;
    volcClusterBox = new EditBox(this.font, xField, y, fieldWidth, rowH, Component.translatable("gui.mamizou.api_config.volc_cluster"));
    volcClusterBox.setValue("...");
    volcClusterBox.setMaxLength(LEN_VOLC_FIELD);
    addRenderableWidget(volcClusterBox);
    y += rowGap;
    volcWorkflowBox = new EditBox(this.font, xField, y, fieldWidth, rowH, Component.translatable("gui.mamizou.api_config.volc_workflow"));
    volcWorkflowBox.setValue("...");
    volcWorkflowBox.setMaxLength(LEN_VOLC_FIELD);
    addRenderableWidget(volcWorkflowBox);
    y += rowGap;
    volcResultTypeBox = new EditBox(this.font, xField, y, fieldWidth, rowH, Component.translatable("gui.mamizou.api_config.volc_result_type"));
    volcResultTypeBox.setValue("...");
    volcResultTypeBox.setMaxLength(LEN_VOLC_FIELD);
    addRenderableWidget(volcResultTypeBox);
    y += rowGap;
    volcShowUtterancesBox = new EditBox(this.font, xField, y, fieldWidth, rowH, Component.translatable("gui.mamizou.api_config.volc_show_utterances"));
    volcShowUtterancesBox.setValue("...");
    volcShowUtterancesBox.setMaxLength(LEN_BOOL);
    addRenderableWidget(volcShowUtterancesBox);
    y += rowGap;
    volcTimeoutBox = new EditBox(this.font, xField, y, fieldWidth, rowH, Component.translatable("gui.mamizou.api_config.volc_timeout"));
    volcTimeoutBox.setValue("...");
    volcTimeoutBox.setMaxLength(LEN_NUMERIC);
    addRenderableWidget(volcTimeoutBox);

    int buttonsY = this.height - 36;
    // The two buttons share the field width with an 8-pixel gap; with fieldWidth 190 each is 91
    // wide and Close starts at xField + 99.
    int btnW = (fieldWidth - 8) / 2;
    saveBtn = addRenderableWidget(Button.builder(Component.translatable("gui.mamizou.api_config.save"), b -> onSave())
        .pos(xField, buttonsY).size(btnW, rowH).build());
    closeBtn = addRenderableWidget(Button.builder(Component.translatable("gui.mamizou.api_config.close"), b -> onClose())
        .pos(xField + btnW + 8, buttonsY).size(btnW, rowH).build());

    // Runs before the snapshot request, so Save starts disabled while loaded is false and the
    // secret boxes start hidden.
    rebuildVisibility();

    // Request sanitized snapshot from server
    PacketDistributor.sendToServer(new RequestApiConfigPacket());
  }

  private void rebuildVisibility() {
    boolean volc = providerBtn.getValue() == ApiConfigStorage.Provider.VOLCENGINE;
    volcAppIdBox.visible = volc;
    volcClusterBox.visible = volc;
    volcWorkflowBox.visible = volc;
    volcResultTypeBox.visible = volc;
    volcShowUtterancesBox.visible = volc;
    volcTimeoutBox.visible = volc;
    // The Volc token box needs both the Volcengine provider and secret permission, while the API
    // key box depends on permission alone.
    volcTokenBox.visible = volc && secretsEditable;
    apiKeyBox.visible = secretsEditable;
    // Save works only after a snapshot has arrived and only for players allowed to edit.
    saveBtn.active = loaded && configEditable;
  }

  /**
   * Text that is not an integer, such as the ... placeholder, gives def.
   */
  private int parseInt(String s, int def) {
    try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
  }

  private boolean parseBool(String s, boolean def) {
    try {
      // Boolean.parseBoolean does not throw on odd text: anything other than true, in any case,
      // gives false, so def is returned only if reading the text itself throws.
      return Boolean.parseBoolean(s.trim());
    }
    catch (Exception e) {
      return def;
    }
  }

  private void onSave() {
    // Repeats the check behind Save's active state, so nothing is sent before a snapshot or
    // without edit rights.
    if (!loaded || !configEditable) return;
    String base = baseUrlBox.getValue().trim();
    String path = pathBox.getValue().trim();
    String model = modelBox.getValue().trim();
    // Counts that do not parse are sent as 0, while a timeout that does not parse is sent as 5.
    int maxMsg = parseInt(maxMessagesBox.getValue(), 0);
    int maxChars = parseInt(maxCharsBox.getValue(), 0);
    // secrets: send empty if unchanged so server keeps existing values
    String newApiKey = secretsEditable ? prepareSecret(apiKeyBox) : "";
    String newVolcToken = secretsEditable ? prepareSecret(volcTokenBox) : "";
    // Volcengine fields are read and sent even while hidden for another provider, so their current
    // values travel with every save.
    String appId = volcAppIdBox.getValue().trim();
    String cluster = volcClusterBox.getValue().trim();
    String workflow = volcWorkflowBox.getValue().trim();
    String resultType = volcResultTypeBox.getValue().trim();
    boolean showUtt = parseBool(volcShowUtterancesBox.getValue(), true);
    int timeout = parseInt(volcTimeoutBox.getValue(), 5);
    var payload = new SaveApiConfigPacket(providerBtn.getValue().name(), base, path, model, newApiKey,
        maxMsg, maxChars, appId, newVolcToken, cluster, workflow, resultType, showUtt, timeout);
    // The screen closes right after sending, so a save the server refuses is not reported here.
    PacketDistributor.sendToServer(payload);
    // optimistic local close
    Minecraft.getInstance().setScreen(parent);
  }
  /**
   * Maps a secret box to the value sent: empty text or <unchanged> become an empty string meaning
   * keep, and anything else, __CLEAR__ included, is sent trimmed as typed.
   */
  private String prepareSecret(EditBox box) {
    if (box == null) return "";
    String value = box.getValue().trim();
    if (value.isEmpty() || value.equals("<unchanged>")) return "";
    if ("__CLEAR__".equals(value)) return "__CLEAR__";
    return value;
  }

  @Override
  public void onClose() {
    // Returns to the screen that opened this one instead of closing every screen.
    Minecraft.getInstance().setScreen(parent);
  }

  @Override
  public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    // super.render draws the background before the widgets, so the widgets stay on top.
    super.render(g, mouseX, mouseY, partialTick);
    // These layout values repeat init's formulas; changing one side without the other puts labels
    // out of line with their boxes.
    int formWidth = Math.min(560, this.width - 40);
    int centerX = this.width / 2;
    int xLabel = centerX - formWidth / 2;
    int labelColor = 0xFFFFFFFF;
    int rowGap = 26;
    int y = Math.max(28, this.height / 14);
    // The +6 offset places the text inside a 20-pixel row rather than at its top edge.
    g.drawString(this.font, "Provider:", xLabel, y + 6, labelColor, false);
    y += rowGap;
    g.drawString(this.font, "Base URL:", xLabel, y + 6, labelColor, false);
    y += rowGap;
    g.drawString(this.font, "API Path:", xLabel, y + 6, labelColor, false);
    y += rowGap;
    g.drawString(this.font, "Model:", xLabel, y + 6, labelColor, false);
    y += rowGap;
    g.drawString(this.font, "Max Messages:", xLabel, y + 6, labelColor, false);
    y += rowGap;
    g.drawString(this.font, "Max Chars:", xLabel, y + 6, labelColor, false);
    y += rowGap;
    // The secret rows keep their place when hidden, as their boxes do, so the Volc rows below line up.
    if (secretsEditable) {
      g.drawString(this.font, "API Key (" + (hasApiKey ? "已设置" : "未设置") + ") :", xLabel, y + 6, labelColor, false);
    }
    y += rowGap;
    // The token label follows volcTokenBox visibility: it needs both the Volcengine provider and
    // secret permission.
    if (secretsEditable && providerBtn.getValue() == ApiConfigStorage.Provider.VOLCENGINE) {
      g.drawString(this.font, "Volc Token (" + (hasVolcToken ? "已设置" : "未设置") + ") :", xLabel, y + 6, labelColor, false);
    }
    y += rowGap;
    // These six labels match the Volcengine boxes in init, in the same order and spacing.
    if (providerBtn.getValue() == ApiConfigStorage.Provider.VOLCENGINE) {
      g.drawString(this.font, "Volc AppId:", xLabel, y + 6, labelColor, false);
      y += rowGap;
      g.drawString(this.font, "Volc Cluster:", xLabel, y + 6, labelColor, false);
      y += rowGap;
      g.drawString(this.font, "Volc Workflow:", xLabel, y + 6, labelColor, false);
      y += rowGap;
      g.drawString(this.font, "Volc Result Type:", xLabel, y + 6, labelColor, false);
      y += rowGap;
      g.drawString(this.font, "Volc Show Utterances:", xLabel, y + 6, labelColor, false);
      y += rowGap;
      g.drawString(this.font, "Volc Recv Timeout:", xLabel, y + 6, labelColor, false);
    }
    // The footer shows one of three states: waiting for the snapshot, read-only, or a hint about
    // the secret sentinels.
    if (!loaded) {
      g.drawString(this.font, "[Waiting server snapshot...]", xLabel, this.height - 60, 0xFFFFAA44, false);
    } else if (!configEditable) {
      g.drawString(this.font, "[只读：你没有权限修改配置]", xLabel, this.height - 60, 0xFFFF6666, false);
    } else {
      g.drawString(this.font, "[输入新密钥或 __CLEAR__ 以清空；<unchanged> 保持不变]", xLabel, this.height - 60, 0xFFAAAAAA, false);
    }
  }

  // Apply snapshot
  public static void applySnapshotNoSecrets(ApiConfigStorage.ApiConfig cfg, boolean hasApiKey, boolean hasVolcToken, boolean secretsEditable, boolean configEditable) {
    // A snapshot that arrives after the player has left this screen is dropped.
    if (!(Minecraft.getInstance().screen instanceof ApiConfigScreen scr)) return;
    // The flags are set before the widgets are filled, so the rebuildVisibility call at the end
    // applies the new permissions and enables Save.
    scr.loaded = true;
    scr.hasApiKey = hasApiKey;
    scr.hasVolcToken = hasVolcToken;
    scr.secretsEditable = secretsEditable;
    scr.configEditable = configEditable;
    scr.providerBtn.setValue(cfg.provider);
    scr.baseUrlBox.setValue(cfg.base_url);
    scr.pathBox.setValue(cfg.provider_path);
    scr.modelBox.setValue(cfg.model);
    // The boxes show what effectiveMaxMessages and effectiveMaxChars return, so a save sends those
    // numbers back, not the raw stored fields.
    scr.maxMessagesBox.setValue(String.valueOf(cfg.effectiveMaxMessages()));
    scr.maxCharsBox.setValue(String.valueOf(cfg.effectiveMaxChars()));
    scr.volcAppIdBox.setValue(cfg.volc_app_id);
    scr.volcClusterBox.setValue(cfg.volc_cluster);
    scr.volcWorkflowBox.setValue(cfg.volc_asr_workflow);
    scr.volcResultTypeBox.setValue(cfg.volc_result_type);
    scr.volcShowUtterancesBox.setValue(String.valueOf(cfg.volc_show_utterances));
    // A missing timeout is shown as 5, the same value onSave uses for text that does not parse.
    scr.volcTimeoutBox.setValue(String.valueOf(cfg.volc_recv_timeout_sec==null?5:cfg.volc_recv_timeout_sec));
    // When secrets are not editable, the boxes keep init's <unchanged> text and stay hidden, and
    // onSave sends empty secrets anyway.
    if (scr.secretsEditable) {
      // do not prefill secrets; leave as <unchanged>
      scr.apiKeyBox.setValue("<unchanged>");
      scr.volcTokenBox.setValue("<unchanged>");
    }
    // Needed because setting the provider and the flags does not by itself update which rows are
    // visible or whether Save is active.
    scr.rebuildVisibility();
  }
}
