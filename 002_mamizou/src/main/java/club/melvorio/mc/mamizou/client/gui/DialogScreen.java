/*
 * Runs a chat screen for one NPC. Typed text, clicked suggestion chips and streamed microphone
 * audio go to the server as packets tagged with an increasing request id. Replies, suggested
 * questions, task lists and voice transcripts come back through public methods. The messages list
 * holds the conversation; each change to it rebuilds a bubble layout that render draws with a
 * pixel scroll offset. A waiting flag, set before each send and cleared by a reply or a cancel,
 * locks the input, send and history buttons and shows cancel. init relies on computeLayout and
 * runs again on resize; closing cancels the open request, stops recording and restores the blur.
 */
package club.melvorio.mc.mamizou.client.gui;

import club.melvorio.mc.mamizou.client.config.ClientApiConfigCache;
import club.melvorio.mc.mamizou.client.gui.components.DialogNpcPreviewWidget;
import club.melvorio.mc.mamizou.client.skin.ClientSkinTextures;
import club.melvorio.mc.mamizou.client.util.ScreenBlurController;
import club.melvorio.mc.mamizou.client.voice.VoiceRecorder;
import club.melvorio.mc.mamizou.entity.NPCEntity;
import club.melvorio.mc.mamizou.network.packet.CancelAIRequestPacket;
import club.melvorio.mc.mamizou.network.packet.PlayerInputPacket;
import club.melvorio.mc.mamizou.network.packet.TaskSelectPacket;
import club.melvorio.mc.mamizou.network.packet.VoiceStreamChunkPacket;
import club.melvorio.mc.mamizou.network.packet.VoiceStreamStartPacket;
import club.melvorio.mc.mamizou.storage.ApiConfigStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class DialogScreen extends Screen {
    private final String npcId;
    /**
     * One chat entry. LOADING entries are spinner placeholders that removeLoadingIfAny drops when
     * a reply or cancel arrives; only insertLoading sets dynamic to true.
     */
    private record Msg(String text, Msg.Type type, boolean dynamic) {
        enum Type { USER, NPC, SYSTEM, LOADING }

    }
    /**
     * Capped at 800 entries by addMessage, which drops the oldest first.
     */
    private final List<Msg> messages = new ArrayList<>();
    /**
     * Always listed ahead of the suggestions in the bar and drawn in the task colour; a click
     * sends a TaskSelectPacket instead of text.
     */
    private final List<String> tasks = new ArrayList<>();
    /**
     * Starts empty and is filled with the defaults by init; later it is replaced by a new list
     * rather than edited.
     */
    private List<String> suggestions = new ArrayList<>();
    private boolean taskMode = false;
    private boolean showSuggestions = true;
    /**
     * Resolved through getString once, when the class is loaded, so these are plain strings in the
     * language active at that moment; isDefaultSuggestions compares replies against exactly these
     * strings.
     */
    private static final List<String> DEFAULT_SUGGESTIONS = List.of(
            Component.translatable("suggestion.mamizou.default.1").getString(),
            Component.translatable("suggestion.mamizou.default.2").getString(),
            Component.translatable("suggestion.mamizou.default.3").getString()
    );
    /**
     * Questions that arrive before their reply, or for a request that is not the one on screen,
     * are parked here by request id until updateWithAIResponse uses them; that method removes the
     * entry after the reply.
     */
    private final Map<Integer, List<String>> pendingSuggestions = new HashMap<>();
    /** Whether the last reply brought suggestions of its own that are not the defaults. */
    private boolean replyOwnSuggestions;

    /**
     * Suggestion bar geometry, set by computeLayout. sugScrollX is a horizontal pixel offset kept
     * between 0 and the content width minus the inner bar width.
     */
    private int sugBarY;
    private int sugBarH = 28;
    private int sugScrollX = 0;
    private int sugContentW = 0;
    private int sugBarX;
    private int sugBarW;
    /**
     * Chip bounds in unscrolled coordinates; sugScrollX is subtracted both when drawing and when
     * hit-testing a click.
     */
    private static final class SugItem {
        String text;
        boolean isTask;
        int x1; int x2; int y1; int y2;
    }
    private final List<SugItem> sugItems = new ArrayList<>();

    private EditBox input;
    private Button sendBtn;
    private Button cancelBtn;
    private Button historyBtn;
    private Button voiceBtn;

    private boolean waiting;
    /**
     * Incremented before each typed or greeting send, so the first id is 1; replies carrying any
     * other id are dropped.
     */
    private int currentRequestId;
    private UUID playerUUID;
    /**
     * Keeps the greeting to one per screen instance, because init runs again after a resize or a
     * return from the history screen.
     */
    private boolean handshakeSentOnce = false;

    /**
     * Ids canceled on this client. A reply that still arrives for one of them is swallowed instead
     * of being shown, and so are its late questions.
     */
    private final Set<Integer> canceledLocalRequests = new HashSet<>();

    private int bottomBarY;
    private int messageAreaTop;
    private int messageAreaBottom;
    private int messageAreaX;
    private int messageAreaW;

    /**
     * One bubble per message, in message order. The y values are content coordinates starting at
     * messageAreaTop; scrollPixels is subtracted only when drawing.
     */
    private final List<Bubble> bubbleLayout = new ArrayList<>();
    private int contentHeight;
    private int scrollPixels;
    private static final int BUBBLE_PADDING_H = 6;
    private static final int BUBBLE_PADDING_V = 4;
    private static final int BUBBLE_LINE_SPACING = 2;
    private static final int AVATAR_SIZE = 18;
    private static final int AVATAR_MARGIN = 4;
    private static final int AVATAR_INSET_Y = 2;
    /**
     * Has the same character count as the longest spinner frame, so a loading bubble is sized wide
     * enough for the animation.
     */
    private static final String LOADING_BUBBLE_PROBE = " | ...";

    private static final class Bubble {
        Msg msg;
        List<String> lines;
        int width;
        int height;
        int x;
        int y;
        int bgColor;
        int textColor;
        int avatarX, avatarY;
        boolean avatarLeft;
        boolean showAvatar;
    }

    private VoiceRecorder recorder;
    private boolean recording;
    private double lastRms;
    private String activeVoiceSessionId;
    /**
     * Sequence number of the next voice chunk in the current session; reset to 0 when recording
     * starts.
     */
    private int streamSeq;
    /**
     * Time of the last chunk send, used by tick to space chunks at least 320 ms apart.
     */
    private long lastChunkMs;
    /**
     * Voice works only when the cached provider is this one provider; otherwise the button shows
     * the off label and clicks do nothing.
     */
    private boolean useStreamingVoice() {
        return ClientApiConfigCache.getProvider() == ApiConfigStorage.Provider.VOLCENGINE;
    }
    /**
     * Final transcripts build up here, while voiceShadow holds only the latest partial text and is
     * replaced by each new partial.
     */
    private final StringBuilder voiceCommitted = new StringBuilder();
    private String voiceShadow = "";

    private int tickCounter;
    private boolean blurPushed;
    private DialogNpcPreviewWidget npcPreview;
    /**
     * Defaults only; computeLayout recomputes all four from the screen size.
     */
    private int previewX = 10; private int previewY = 14; private int previewW = 110; private int previewH = 150;

    public DialogScreen(String npcId, List<String> initTasks) {
        super(Component.translatable("gui.mamizou.dialog.title", npcId));
        this.npcId = npcId;
        if (initTasks != null) tasks.addAll(initTasks);

        // blurPushed is always false in a new instance, so the blur is disabled exactly once here
        // and restored once in onClose.
        if (!blurPushed) {
            ScreenBlurController.pushDisable();
            blurPushed = true;
        }
    }

    public String getNpcId() { return npcId; }

    @Override
    protected void init() {
        // Runs on first open, after each resize and on return from the history screen, so the
        // screen registers again each time.
        DialogScreens.register(this);
        if (Minecraft.getInstance().player != null) {
            playerUUID = Minecraft.getInstance().player.getUUID();
        }
        computeLayout();
        npcPreview = new DialogNpcPreviewWidget(npcId, previewX, previewY, previewW, previewH);
        // Buttons take 70*3 + 80 + 6*4 = 314 px; on an 854 px wide screen the input box gets 854 -
        // 20 - 314 = 520 px.
        int spacing = 6;
        int sendW = 70; int cancelW = 70; int historyW = 70; int voiceW = 80;
        int totalBtn = sendW + cancelW + historyW + voiceW + spacing * 4;
        int inputW = width - 20 - totalBtn;
        input = addRenderableWidget(new EditBox(font, 10, bottomBarY, inputW, 20, Component.translatable("gui.mamizou.dialog.input")));
        input.setMaxLength(2048);
        sendBtn = addRenderableWidget(Button.builder(Component.translatable("gui.mamizou.dialog.send"), b -> sendCurrent())
                .pos(10 + inputW + spacing, bottomBarY).size(sendW, 20).build());
        cancelBtn = addRenderableWidget(Button.builder(Component.translatable("gui.mamizou.dialog.cancel"), b -> cancelCurrent())
                .pos(sendBtn.getX() + sendW + spacing, bottomBarY).size(cancelW, 20).build());
        historyBtn = addRenderableWidget(Button.builder(Component.translatable("gui.mamizou.dialog.history"), b -> Minecraft.getInstance().setScreen(new DialogHistoryScreen(this, npcId, playerUUID)))
                .pos(cancelBtn.getX() + cancelW + spacing, bottomBarY).size(historyW, 20).build());
        voiceBtn = addRenderableWidget(Button.builder(Component.translatable(useStreamingVoice() ? "gui.mamizou.dialog.voice" : "gui.mamizou.dialog.voice_off"), b -> { if (useStreamingVoice()) toggleVoice(); })
                .pos(historyBtn.getX() + historyW + spacing, bottomBarY).size(voiceW, 20).build());
        // An existing list survives re-init, so only the first init installs the defaults.
        if (suggestions.isEmpty()) {
            suggestions = new ArrayList<>(DEFAULT_SUGGESTIONS);
        }
        // Sent only on the first init that finds no history and no open request.
        if (!handshakeSentOnce && messages.isEmpty() && !waiting) {
            sendInitialGreeting();
            handshakeSentOnce = true;
        }
        rebuildSuggestions();
        rebuildBubbles();
        // The widgets are new after a resize or a return from the history, so they take the
        // waiting lock again.
        setWaiting(waiting);
    }

    /**
     * Stacks the regions upward from the bottom. For 854x480: bottomBarY 450, sugBarY 416,
     * messageAreaBottom 408; preview width 854/7 = 122, clamped to 120, so messageAreaX is 142 and
     * messageAreaW is 854 - 142 - 12 = 700.
     */
    private void computeLayout() {
        bottomBarY = height - 30;
        sugBarH = 28;
        sugBarY = bottomBarY - sugBarH - 6;
        messageAreaTop = 14;
        messageAreaBottom = sugBarY - 8;
        previewW = Math.min(120, Math.max(90, width / 7));
        previewH = 150;
        previewX = 10;
        previewY = messageAreaTop;
        messageAreaX = previewX + previewW + 12;
        messageAreaW = width - messageAreaX - 12;
        sugBarX = 10;
        sugBarW = width - 20;
    }

    /**
     * Sends a fixed prompt built around the player's name as a normal dialogue request, without a
     * user bubble, and shows a connecting line instead. It does nothing when there is no player.
     */
    private void sendInitialGreeting() {
        if (Minecraft.getInstance().player == null) return;
        String playerName = Minecraft.getInstance().player.getName().getString();
        String greet = playerName+"要和你聊天，和他打个招呼吧。";
        nextRequestId();
        setWaiting(true);
        appendSystem("(connecting...)");
        sendDialogue(greet, currentRequestId);
    }

    /**
     * Lays chips left to right: tasks first, then suggestions only when they are enabled and task
     * mode is off. Each chip is text width plus 16, with a 10 px gap, so a 40 px label makes a 56
     * px chip and the next chip starts 66 px later. sugContentW includes the trailing gap.
     */
    private void rebuildSuggestions() {
        sugItems.clear();
        int xCursor = sugBarX + 8;
        int yCenter = sugBarY + sugBarH / 2;
        List<String> merged = new ArrayList<>(tasks);
        if (showSuggestions && !taskMode) merged.addAll(suggestions);
        for (int i = 0; i < merged.size(); i++) {
            String t = merged.get(i);
            // merged starts with the tasks, so an index below tasks.size() marks a task chip.
            boolean task = i < tasks.size();
            int tw = font.width(t);
            int bw = tw + 16;
            SugItem it = new SugItem();
            it.text = t;
            it.isTask = task;
            it.x1 = xCursor;
            it.x2 = xCursor + bw;
            it.y1 = yCenter - 10;
            it.y2 = yCenter + 10;
            sugItems.add(it);
            xCursor += bw + 10;
        }
        sugContentW = Math.max(0, xCursor - (sugBarX + 8));
        clampSugScroll();
    }

    private void clampSugScroll() {
        // The inner width is the bar minus 8 px of padding on each side.
        int max = Math.max(0, sugContentW - (sugBarW - 16));
        if (sugScrollX < 0) sugScrollX = 0;
        if (sugScrollX > max) sugScrollX = max;
    }

    private void renderSuggestionBar(GuiGraphics gfx) {
        gfx.fill(sugBarX - 2, sugBarY - 2, sugBarX + sugBarW + 2, sugBarY + sugBarH + 2, 0x30000000);
        gfx.enableScissor(sugBarX, sugBarY, sugBarX + sugBarW, sugBarY + sugBarH);
        for (SugItem it : sugItems) {
            int rx1 = it.x1 - sugScrollX;
            int rx2 = it.x2 - sugScrollX;
            // Chips fully outside the bar are skipped; the scissor clips the ones that are partly
            // visible.
            if (rx2 < sugBarX || rx1 > sugBarX + sugBarW) continue;
            int bg = it.isTask ? 0xFFB28CFF : 0xFF4AA3E6;
            int fg = it.isTask ? 0xFF1E1E1E : 0xFFFFFFFF;
            gfx.fill(rx1, it.y1, rx2, it.y2, bg);
            gfx.drawString(font, it.text, rx1 + 8, it.y1 + 5, fg, false);
        }
        gfx.disableScissor();
        // The thumb is drawn only when the content overflows, which also keeps maxScroll above
        // zero for the division. With a 600 px track and 1200 px of content, the thumb is 300 px
        // wide, and a scroll of 300 out of 600 places it 150 px along.
        if (sugContentW > sugBarW - 16) {
            int trackH = 3;
            int ty = sugBarY + sugBarH - trackH - 2;
            int trackW = sugBarW - 16;
            int barW = Math.max(30, (int)(trackW * ((float)(sugBarW - 16) / sugContentW)));
            int maxScroll = sugContentW - (sugBarW - 16);
            int barX = sugBarX + 8 + (int)((trackW - barW) * ((float)sugScrollX / maxScroll));
            gfx.fill(sugBarX + 8, ty, sugBarX + 8 + trackW, ty + trackH, 0x25000000);
            gfx.fill(barX, ty, barX + barW, ty + trackH, 0xFFBBBBBB);
        }
    }

    /**
     * Bubble text wraps to 75% of the message area minus the avatar column: for a 700 px area that
     * is 525 - 22 = 503 px.
     */
    private void rebuildBubbles() {
        bubbleLayout.clear();
        int yCursor = messageAreaTop;
        int usableWidth = (int)(messageAreaW * 0.75f) - AVATAR_SIZE - AVATAR_MARGIN;
        for (Msg m : messages) {
            // An empty loading message gets the probe text, so it still has a line to hold the
            // spinner.
            String base = m.text.isEmpty() ? (m.type == Msg.Type.LOADING ? LOADING_BUBBLE_PROBE : "") : m.text;
            List<String> lines = wrap(base, usableWidth);
            if (m.type == Msg.Type.LOADING && lines.isEmpty()) {
                lines = List.of(LOADING_BUBBLE_PROBE);
            }
            int lineH = font.lineHeight + BUBBLE_LINE_SPACING;
            int textH = Math.max(1, lines.size()) * lineH;
            int maxLineW = 0;
            for (String l : lines) maxLineW = Math.max(maxLineW, font.width(l));
            if (m.type == Msg.Type.LOADING) maxLineW = Math.max(maxLineW, font.width(LOADING_BUBBLE_PROBE));
            int bubbleW = maxLineW + BUBBLE_PADDING_H*2;
            int bubbleH = textH + BUBBLE_PADDING_V*2;
            // NPC and loading bubbles sit on the left with an avatar, user bubbles on the right
            // with an avatar, and system lines are centred with no avatar.
            boolean npcLike = m.type == Msg.Type.NPC || m.type == Msg.Type.LOADING;
            boolean userLike = m.type == Msg.Type.USER;
            boolean showAvatar = npcLike || userLike;
            int bx;
            int avatarX = 0;
            boolean avatarLeft = npcLike; 
            if (npcLike) {
                bx = messageAreaX + AVATAR_SIZE + AVATAR_MARGIN + 4;
                avatarX = messageAreaX + 4;
            } else if (userLike) {
                // Right-aligns the bubble so its right edge leaves 4 px, the avatar and its margin
                // free at the edge of the area.
                bx = messageAreaX + messageAreaW - bubbleW - 4 - AVATAR_SIZE - AVATAR_MARGIN;
                avatarX = messageAreaX + messageAreaW - AVATAR_SIZE - 4;
            } else {
                bx = messageAreaX + (messageAreaW - bubbleW)/2;
            }
            int bg, fg;
            switch (m.type) {
                case USER -> { bg = 0xFF2E73D8; fg = 0xFFFFFFFF; }
                case NPC, LOADING -> { bg = 0xFFE6B64A; fg = 0xFF1E1E1E; }
                case SYSTEM -> { bg = 0x80404040; fg = 0xFFE0E0E0; }
                default -> { bg = 0x80303030; fg = 0xFFFFFFFF; }
            }
            Bubble b = new Bubble();
            b.msg = m; b.lines = lines; b.width = bubbleW; b.height = bubbleH; b.x = bx; b.y = yCursor; b.bgColor = bg; b.textColor = fg; b.showAvatar = showAvatar; b.avatarLeft = avatarLeft; b.avatarX = avatarX; b.avatarY = b.y + AVATAR_INSET_Y;
            bubbleLayout.add(b);
            // Leaves a 6 px gap below each bubble.
            yCursor += bubbleH + 6;
        }
        // contentHeight includes the last gap. The scroll is clamped because the layout can shrink
        // after messages are removed or after a resize.
        contentHeight = yCursor - messageAreaTop;
        clampScroll();
    }

    /**
     * plainSubstrByWidth returns the longest prefix that fits in maxWidth; the loop cuts that
     * prefix off and repeats until the rest fits. Null gives an empty list and an empty string
     * gives one empty line.
     */
    private List<String> wrap(String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        String rest = text;
        while (!rest.isEmpty()) {
            String part = font.plainSubstrByWidth(rest, maxWidth);
            out.add(part);
            if (part.length() >= rest.length()) break;
            rest = rest.substring(part.length());
        }
        if (out.isEmpty()) out.add("");
        return out;
    }

    private void clampScroll() {
        // max is how far the content extends beyond the visible height, or 0 when everything fits.
        int viewH = messageAreaBottom - messageAreaTop;
        int max = Math.max(0, contentHeight - viewH);
        if (scrollPixels < 0) scrollPixels = 0;
        if (scrollPixels > max) scrollPixels = max;
    }

    private void autoScrollToBottom() {
        int viewH = messageAreaBottom - messageAreaTop;
        // Pins the view to the newest bubble, or to the top when everything fits.
        scrollPixels = contentHeight > viewH ? contentHeight - viewH : 0;
    }

    private void addMessage(Msg m) {
        messages.add(m);
        while (messages.size() > 800) messages.removeFirst();
        rebuildBubbles();
        autoScrollToBottom();
    }

    private void appendUser(String text) { addMessage(new Msg(text, Msg.Type.USER, false)); }

    private void appendNpc(String text) { addMessage(new Msg(text, Msg.Type.NPC, false)); }

    private void appendSystem(String text) { addMessage(new Msg(text, Msg.Type.SYSTEM, false)); }

    private void insertLoading() { addMessage(new Msg("", Msg.Type.LOADING, true)); }

    private void removeLoadingIfAny() {
        // Removes every loading entry, not just the last one, and relays out only if something was
        // removed, leaving the scroll position as it is.
        boolean changed = messages.removeIf(m -> m.type == Msg.Type.LOADING);
        if (changed) rebuildBubbles();
    }

    @Deprecated
    private void sendInitialHandshake() { }

    private void nextRequestId() { currentRequestId++; }

    /**
     * The packet goes first, and then the loading bubble appears below the user's bubble.
     */
    private void sendDialogue(String message, int reqId) {
        PacketDistributor.sendToServer(new PlayerInputPacket(npcId, playerUUID, message, reqId));
        insertLoading();
    }

    /**
     * Ignored while waiting or when the trimmed input is blank. The user bubble is shown before
     * the id increments, so the request is sent under the new id with the controls already locked.
     */
    private void sendCurrent() {
        if (waiting) return;
        String txt = input.getValue().trim();
        if (txt.isEmpty()) return;
        appendUser(txt);
        input.setValue("");
        nextRequestId();
        setWaiting(true);
        sendDialogue(txt, currentRequestId);
    }

    private void cancelCurrent() {
        if (!waiting || playerUUID == null) return;
        // The id is recorded after the cancel packet, so a reply that still arrives for it is
        // swallowed by updateWithAIResponse.
        int cancelId = currentRequestId;
        PacketDistributor.sendToServer(new CancelAIRequestPacket(npcId, playerUUID, cancelId));
        removeLoadingIfAny();
        appendSystem("(canceled)");
        canceledLocalRequests.add(cancelId);
        setWaiting(false);
    }

    /**
     * Clears the history and the per-request bookkeeping but keeps currentRequestId counting up.
     * handshakeSentOnce stays true, so no greeting follows.
     */
    public void localResetConversation() {
        canceledLocalRequests.clear();
        pendingSuggestions.clear();
        messages.clear();
        rebuildBubbles();
        setWaiting(false);
    }

    /**
     * Only a reply for the latest request is shown. Replies for older ids are dropped, and their
     * entry in canceledLocalRequests is cleared.
     */
    public void updateWithAIResponse(String reply, List<String> newSuggestions, int requestId, boolean canceled, String errorType, String errorMessage) {
        if (requestId != currentRequestId) {
            if (canceledLocalRequests.contains(requestId)) canceledLocalRequests.remove(requestId);
            return;
        }
        // The current request was canceled locally, so its late reply is swallowed. The cancel
        // notice was already added by cancelCurrent. The id stays in the set until a reset or the
        // screen closes, so questions that arrive after the reply are not shown either.
        if (canceledLocalRequests.contains(requestId)) return;
        removeLoadingIfAny();
        // Worked out before the branches, so a canceled or failed reply also resets it. A reply
        // with exactly the three defaults counts as having none of its own.
        replyOwnSuggestions = newSuggestions != null && !newSuggestions.isEmpty() && !isDefaultSuggestions(newSuggestions);
        if (canceled) {
            appendSystem("(canceled)");
        } else if (errorType != null && !"NONE".equalsIgnoreCase(errorType)) {
            appendSystem("(AI error: " + (errorMessage != null && !errorMessage.isBlank() ? errorMessage : errorType) + ")");
        } else {
            if (reply != null && !reply.isBlank()) appendNpc(reply);
            List<String> candidate;
            // A non-empty, non-default list from the reply wins. A list equal to the defaults
            // gives way to parked questions for this id. With no list in the reply, the parked
            // questions are used, which may be null.
            if (newSuggestions != null && !newSuggestions.isEmpty()) {
                if (isDefaultSuggestions(newSuggestions) && pendingSuggestions.containsKey(requestId)) {
                    candidate = pendingSuggestions.get(requestId);
                } else {
                    candidate = newSuggestions;
                }
            } else {
                candidate = pendingSuggestions.get(requestId);
            }
            // Task mode, or an empty candidate, leaves the current chips as they are.
            if (!taskMode && candidate != null && !candidate.isEmpty()) {
                suggestions = new ArrayList<>(candidate);
                rebuildSuggestions();
            }
        }
        // Runs in every branch, so a handled reply never leaves a parked entry or the waiting lock
        // behind.
        pendingSuggestions.remove(requestId);
        setWaiting(false);
    }

    private boolean isDefaultSuggestions(List<String> list) {
        // Compares in order, so a reordered copy of the defaults does not count as the defaults.
        if (list.size() != DEFAULT_SUGGESTIONS.size()) return false;
        for (int i = 0; i < list.size(); i++) if (!Objects.equals(list.get(i), DEFAULT_SUGGESTIONS.get(i))) return false;
        return true;
    }

    /**
     * Empty or null lists are not stored, so a later reply keeps its own suggestions. Questions
     * for the request on screen that was already answered follow the reply's rule: they are shown
     * at once unless that reply brought its own suggestions other than the defaults.
     */
    public void applySuggestedQuestions(List<String> qs, int requestId) {
        if (qs == null || qs.isEmpty()) return;
        if (requestId == currentRequestId && !waiting && !canceledLocalRequests.contains(requestId)) {
            if (!taskMode && !replyOwnSuggestions) { suggestions = new ArrayList<>(qs); rebuildSuggestions(); }
            return;
        }
        // Covers questions for other ids and questions that arrive while waiting; each is parked
        // under its id until the reply for that id arrives.
        pendingSuggestions.put(requestId, new ArrayList<>(qs));
    }

    /**
     * Replaces the whole task list; null clears it.
     */
    public void updateTaskList(List<String> list) {
        tasks.clear();
        if (list != null) tasks.addAll(list);
        rebuildSuggestions();
    }

    public static void applyDialogModeUpdate(String npcId, boolean taskMode, boolean unused, boolean showQuestionSuggestions) {
        // Changes the mode on the open screen for this NPC and rebuilds the chips; it does nothing
        // when no such screen is registered.
        DialogScreen s = DialogScreens.get(npcId);
        if (s != null) {
            s.taskMode = taskMode;
            s.showSuggestions = showQuestionSuggestions;
            s.rebuildSuggestions();
        }
    }

    /**
     * The null checks let this run before init has built the widgets.
     */
    private void setWaiting(boolean w) {
        waiting = w;
        if (input != null) input.setEditable(!w);
        if (sendBtn != null) sendBtn.active = !w;
        if (historyBtn != null) historyBtn.active = !w;
        updateCancelVisibility();
    }

    private void updateCancelVisibility() {
        if (cancelBtn != null) {
            // The cancel button is hidden, not just greyed out, when no request is open.
            cancelBtn.visible = waiting;
            cancelBtn.active = waiting;
        }
    }

    private void toggleVoice() { if (recording) stopRecording(true); else startRecording(); }

    /**
     * The recorder is created once and reused; reaching the maximum duration or a silence timeout
     * stops the recording and sends what is left. recording follows what the recorder reports, so
     * a failed start leaves the button alone and shows a failure line. Each successful start
     * clears the transcript buffers and opens a new session id.
     */
    private void startRecording() {
        if (!useStreamingVoice()) return;
        if (recorder == null) recorder = new VoiceRecorder(new VoiceRecorder.Listener() {
            @Override public void onMaxDuration() { stopRecording(true); }
            @Override public void onSilenceTimeout() { stopRecording(true); }
        });
        recorder.start();
        recording = recorder.isRecording();
        if (recording) {
            voiceBtn.setMessage(Component.translatable("gui.mamizou.dialog.stop"));
            voiceCommitted.setLength(0);
            voiceShadow = "";
            activeVoiceSessionId = UUID.randomUUID().toString();
            streamSeq = 0; lastChunkMs = 0;
            PacketDistributor.sendToServer(new VoiceStreamStartPacket(npcId, playerUUID, activeVoiceSessionId, recorder.sampleRate(), "pcm16le"));
            appendSystem("(开始录音)");
        } else appendSystem("(录音启动失败)");
    }

    /**
     * With sendLast, the remaining audio goes out as one more chunk, followed by an empty final
     * chunk carrying the next number; if chunks 0 to 6 were sent, the remainder is 7 and the final
     * marker is 8. Without sendLast, no audio is sent.
     */
    private void stopRecording(boolean sendLast) {
        if (!recording) return;
        recorder.stop();
        recording = false;
        voiceBtn.setMessage(Component.translatable("gui.mamizou.dialog.voice"));
        if (sendLast) {
            byte[] remain = recorder.drainAll();
            if (remain != null && remain.length > 0) PacketDistributor.sendToServer(new VoiceStreamChunkPacket(activeVoiceSessionId, streamSeq++, false, remain));
            PacketDistributor.sendToServer(new VoiceStreamChunkPacket(activeVoiceSessionId, streamSeq, true, new byte[0]));
            appendSystem("(录音结束，等待...)");
        } else appendSystem("(录音取消)");
    }

    /**
     * Results for any other session are ignored. A final result is added to the committed text
     * with a trailing space, while a partial only replaces the shadow. Committed "hello " plus
     * partial "wor" shows "hello wor", and a final "world" then makes "hello world ".
     */
    public void applyVoiceStreamPartial(String sessionId, String text, boolean isFinal) {
        if (activeVoiceSessionId == null || !activeVoiceSessionId.equals(sessionId)) return;
        if (isFinal) {
            if (!text.isBlank()) {
                voiceCommitted.append(text);
                if (!text.endsWith(" ")) voiceCommitted.append(' ');
            }
            voiceShadow = "";
        } else {
            voiceShadow = text;
        }
        input.setValue(voiceCommitted.toString() + voiceShadow);
        input.moveCursorToEnd(false);
        if (isFinal) appendSystem("(语音识别完成)");
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter or keypad Enter in the focused input box sends.
        if (input != null && input.isFocused() && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) { sendCurrent(); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (mx >= messageAreaX && mx <= messageAreaX + messageAreaW && my >= messageAreaTop && my <= messageAreaBottom) {
            scrollPixels -= (int) Math.signum(sy) * 24;
            clampScroll();
            return true;
        }
        if (my >= sugBarY && my <= sugBarY + sugBarH && mx >= sugBarX && mx <= sugBarX + sugBarW) {
            sugScrollX += (int)(-sy * 40);
            clampSugScroll();
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A hit is tested against the scrolled chip bounds. While waiting, the click is still
        // consumed but does nothing.
        if (my >= sugBarY && my <= sugBarY + sugBarH && mx >= sugBarX && mx <= sugBarX + sugBarW) {
            for (SugItem it : sugItems) {
                int rx1 = it.x1 - sugScrollX;
                int rx2 = it.x2 - sugScrollX;
                if (mx >= rx1 && mx <= rx2 && my >= it.y1 && my <= it.y2) {
                    if (waiting) return true;
                    if (it.isTask) {
                        setWaiting(true);
                        insertLoading();
                        // Only the text before the first colon is sent, so "t1:Find wood" selects
                        // "t1". This path locks the screen without incrementing the request id.
                        PacketDistributor.sendToServer(new TaskSelectPacket(npcId, it.text.split(":", 2)[0]));
                    } else {
                        // A suggestion click goes through sendCurrent, just like typing the text
                        // and pressing Enter.
                        input.setValue(it.text);
                        sendCurrent();
                    }
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public void tick() {
        super.tick();
        tickCounter++;
        // Only while recording: updates the level meter and, at most every 320 ms, sends up to
        // 5120 bytes of buffered audio, which is 2560 16-bit samples.
        if (recording && recorder != null) {
            recorder.tick();
            lastRms = recorder.getLastRms();
            if (useStreamingVoice()) {
                long now = System.currentTimeMillis();
                if (now - lastChunkMs >= 320) {
                    byte[] frame = recorder.drainFrame(5120);
                    if (frame != null && frame.length > 0) PacketDistributor.sendToServer(new VoiceStreamChunkPacket(activeVoiceSessionId, streamSeq++, false, frame));
                    lastChunkMs = now;
                }
            }
        }
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partial) {
        // Widgets are drawn first; everything after them is moved 500 along z so it layers over
        // them.
        super.render(gfx, mouseX, mouseY, partial);
        gfx.pose().pushPose();
        gfx.pose().translate(0.0F, 0.0F, 500.0F);
        if (npcPreview != null) npcPreview.render(gfx, mouseX, mouseY, partial);
        if (npcPreview != null) {
            String name = npcPreview.getDisplayName();
            int sw = font.width(name);
            gfx.drawString(font, name, previewX + previewW/2 - sw/2, previewY + previewH + 2, 0xFFFFFFFF, false);
        }
        renderMessages(gfx);
        renderSuggestionBar(gfx);
        renderScrollbar(gfx);
        if (recording) renderVoiceMeter(gfx);
        gfx.pose().popPose();
    }

    private void renderMessages(GuiGraphics gfx) {
        gfx.fill(messageAreaX - 4, messageAreaTop - 4, messageAreaX + messageAreaW + 4, messageAreaBottom + 4, 0x20000000);
        int scLeft = messageAreaX - 22;
        int scRight = messageAreaX + messageAreaW + 22;
        // The clip extends 2 px above and below the area, matching the 2 px bubble shadow.
        gfx.enableScissor(scLeft, messageAreaTop - 2, scRight, messageAreaBottom + 2);
        int lineH = font.lineHeight + BUBBLE_LINE_SPACING;
        for (Bubble b : bubbleLayout) {
            int by = b.y - scrollPixels;
            // Bubbles are in increasing y, so the loop skips those above the view and stops at the
            // first one below it.
            if (by + b.height < messageAreaTop) continue;
            if (by > messageAreaBottom) break;
            gfx.fill(b.x - 2, by - 2, b.x + b.width + 2, by + b.height + 2, 0x40000000);
            gfx.fill(b.x, by, b.x + b.width, by + b.height, b.bgColor);
            int lineY = by + BUBBLE_PADDING_V;
            for (int i = 0; i < b.lines.size(); i++) {
                String line = b.lines.get(i);
                // The first line of a loading bubble is replaced each frame by the animated
                // spinner.
                if (b.msg.type == Msg.Type.LOADING && i == 0) line = spinner();
                int drawY = lineY + i * lineH;
                // Lines that would spill past the bubble's bottom edge are not drawn.
                if (drawY + font.lineHeight > by + b.height) break;
                gfx.drawString(font, line, b.x + BUBBLE_PADDING_H, drawY, b.textColor, false);
            }
            if (b.showAvatar) drawAvatar(gfx, b, by);
        }
        gfx.disableScissor();
    }

    /**
     * The glyph changes every 6 ticks and the dot count, from 0 to 3, changes every 20 ticks; at
     * tick 45 the glyph index is 7 % 4 = 3, giving a backslash followed by two dots.
     */
    private String spinner() {
        char[] sp = {'|','/','-','\\'};
        char c = sp[(tickCounter / 6) % sp.length];
        int dots = (tickCounter / 20) % 4;
        return " " + c + " " + ".".repeat(dots);
    }

    /**
     * Draws the 8x8 face at (8,8) of a 64x64 skin texture scaled to 18 px, then the overlay layer
     * at (40,8) on top of it.
     */
    private void drawAvatar(GuiGraphics gfx, Bubble b, int by) {
        int ax = b.avatarX;
        int ay = b.avatarY - scrollPixels;
        if (ay + AVATAR_SIZE < messageAreaTop || ay > messageAreaBottom) return;
        gfx.fill(ax - 1, ay - 1, ax + AVATAR_SIZE + 1, ay + AVATAR_SIZE + 1, 0x50000000);
        ResourceLocation skin;
        if (b.msg.type == Msg.Type.USER) {
            skin = getPlayerSkin();
        } else {
            NPCEntity e = npcPreview == null ? null : npcPreview.getEntity();
            skin = ClientSkinTextures.getTextureFor(e);
        }
        gfx.blit(skin, ax, ay, AVATAR_SIZE, AVATAR_SIZE, 8.0F, 8.0F, 8, 8, 64, 64);
        gfx.blit(skin, ax, ay, AVATAR_SIZE, AVATAR_SIZE, 40.0F, 8.0F, 8, 8, 64, 64);
    }

    private ResourceLocation getPlayerSkin() {
        LocalPlayer p = Minecraft.getInstance().player;
        // Falls back to the default skin when there is no local player.
        if (p == null) return DefaultPlayerSkin.getDefaultTexture();
        return p.getSkin().texture();
    }

    /**
     * The thumb height is in proportion to the visible share, with a 24 px minimum: a 394 px view
     * over 788 px of content gives a 197 px thumb.
     */
    private void renderScrollbar(GuiGraphics gfx) {
        int viewH = messageAreaBottom - messageAreaTop;
        if (contentHeight <= viewH) return;
        int barX1 = width - 8;
        int barX2 = barX1 + 4;
        float ratio = (float) viewH / contentHeight;
        int barH = Math.max(24, (int)(viewH * ratio));
        int maxScroll = contentHeight - viewH;
        int barY = messageAreaTop + (int)((viewH - barH) * ((float) scrollPixels / maxScroll));
        gfx.fill(barX1, messageAreaTop, barX2, messageAreaBottom, 0x40000000);
        gfx.fill(barX1, barY, barX2, barY + barH, 0xFFAAAAAA);
    }

    private void renderVoiceMeter(GuiGraphics gfx) {
        int meterW = 10;
        int meterH = 80;
        int x = voiceBtn.getX() + voiceBtn.getWidth()/2 - meterW/2;
        int y = voiceBtn.getY() - meterH - 6;
        gfx.fill(x - 2, y - 2, x + meterW + 2, y + meterH + 2, 0x40000000);
        // An RMS of 10000 or more fills the meter; an RMS of 2500 fills 20 of its 80 px.
        double norm = Math.min(1.0, lastRms / 10000.0);
        int filled = (int)(meterH * norm);
        gfx.fill(x, y + (meterH - filled), x + meterW, y + meterH, 0xFF55FF55);
        gfx.drawString(font, "REC", x - 8, y - 10, 0xFFFF5555, false);
    }

    /**
     * Flattens the history into labelled lines: system lines have no prefix, and a pending loading
     * entry appears as a placeholder line under the NPC name.
     */
    public List<String> getHistorySnapshot() {
        List<String> list = new ArrayList<>();
        for (Msg m : messages) {
            switch (m.type) {
                case USER -> list.add("You: " + m.text);
                case NPC -> list.add(npcId + ": " + m.text);
                case SYSTEM -> list.add(m.text);
                case LOADING -> list.add(npcId + ": " + "(...)");
            }
        }
        return list;
    }

    @Override
    public void onClose() {
        // Recording is dropped without sending the rest, and an open request is canceled on the
        // server before the blur is restored and the screen unregisters.
        if (recording) stopRecording(false);
        if (waiting && playerUUID != null) PacketDistributor.sendToServer(new CancelAIRequestPacket(npcId, playerUUID, currentRequestId));
        if (blurPushed) {
            ScreenBlurController.popRestore();
            blurPushed = false;
        }
        DialogScreens.unregister(this);
        Minecraft.getInstance().setScreen(null);
        super.onClose();
    }

    @Override
    public void resize(Minecraft mc, int width, int height) {
        // The widgets are rebuilt while the message, suggestion and waiting state stay in the
        // fields, so the conversation carries over; init computes the layout again and registers
        // again.
        super.resize(mc, width, height);
        clearWidgets();
        computeLayout();
        init();
    }
}
