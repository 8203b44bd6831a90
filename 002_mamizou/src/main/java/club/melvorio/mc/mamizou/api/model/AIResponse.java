/*
 * Carries one provider reply, either success content with optional suggestions and raw JSON, or an
 * error type and message; the constructor replaces nulls so readers never see a null suggestions
 * list, error type or error message.
 */
package club.melvorio.mc.mamizou.api.model;

import club.melvorio.mc.mamizou.api.internal.AIErrorType;

import java.util.List;
import java.util.Objects;

/** Response model. */
public final class AIResponse {
  public final String content; // assistant main text
  public final List<String> suggestions; // parsed suggestions (if any in suggestions mode)
  public final String rawJson; // raw provider JSON body (for debugging)
  public final AIErrorType errorType;
  public final String errorMessage;

  public AIResponse(String content, List<String> suggestions, String rawJson, AIErrorType errorType, String errorMessage) {
    this.content = content;
    this.suggestions = suggestions == null ? List.of() : List.copyOf(suggestions);
    this.rawJson = rawJson;
    this.errorType = Objects.requireNonNullElse(errorType, AIErrorType.NONE);
    this.errorMessage = Objects.requireNonNullElse(errorMessage, "");
  }

  public static AIResponse success(String content, List<String> suggestions, String rawJson) {
    return new AIResponse(content, suggestions, rawJson, AIErrorType.NONE, "");
  }

  public static AIResponse error(AIErrorType type, String message) {
    // Errors get empty content, no suggestions and a null rawJson, so errorType, not content, is
    // what tells an error apart from a success with empty text.
    return new AIResponse("", List.of(), null, type, message);
  }
}
