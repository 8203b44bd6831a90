package club.melvorio.mc.mamizou.api.internal;

/**
 * Minimal error taxonomy used internally by API wrapper.
 */
public enum AIErrorType {
  /**
   * NONE marks success. AIResponse turns a null type into NONE.
   */
  NONE, NETWORK, TIMEOUT, HTTP, PARSE, UNKNOWN
}
