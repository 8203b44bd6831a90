/*
 * Holds an immutable chat request built through its Builder: messages are collected in order with
 * nulls dropped, and build copies them into an unmodifiable list together with the mode and the
 * optional token cap.
 */
package club.melvorio.mc.mamizou.api.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Request model containing messages and generation parameters.
 */
public final class AIRequest {
  public enum Mode { NORMAL, SUGGESTIONS }

  private final List<ChatMessage> messages;
  private final Mode mode;
  private final Integer maxTokens; // optional override

  private AIRequest(Builder b) {
    // Copying here means later addMessage calls on the same builder never change a request that
    // was already built.
    this.messages = List.copyOf(b.messages);
    this.mode = b.mode;
    this.maxTokens = b.maxTokens;
  }

  public List<ChatMessage> messages() { return messages; }
  public Mode mode() { return mode; }
  public Integer maxTokens() { return maxTokens; }

  public static Builder builder() { return new Builder(); }

  public static final class Builder {
    private final List<ChatMessage> messages = new ArrayList<>();
    private Mode mode = Mode.NORMAL;
    private Integer maxTokens;

    public Builder addMessage(ChatMessage msg) {
      if (msg != null) messages.add(msg);
      return this;
    }

    /**
     * Each element goes through addMessage, so null entries inside the list are skipped as well.
     */
    public Builder addMessages(List<ChatMessage> list) {
      if (list != null) for (ChatMessage m : list) addMessage(m);
      return this;
    }

    /**
     * A null mode falls back to NORMAL instead of being stored.
     */
    public Builder mode(Mode mode) { this.mode = Objects.requireNonNullElse(mode, Mode.NORMAL); return this; }

    public Builder maxTokens(Integer maxTokens) { this.maxTokens = maxTokens; return this; }

    public AIRequest build() { return new AIRequest(this); }
  }
}
