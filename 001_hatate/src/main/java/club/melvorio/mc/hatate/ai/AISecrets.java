/*
 * Mutable holder for provider settings: key, base URL, model, sampling numbers, organisation and
 * extra headers for OpenAIClient, plus token, base URL, bot and user ids for CozeClient. String
 * setters trim their input and turn null into "", and string getters never return null, so callers
 * can test isBlank directly. mask shortens a value for display, and pick chooses between a stored
 * setting and a config value.
 */
package club.melvorio.mc.hatate.ai;

public class AISecrets {
    private String openaiKey = "";
    private String openaiBaseUrl = "";
    private String openaiModel = "";
    private Double openaiTemperature;
    private Double openaiTopP;
    private Double openaiPresencePenalty;
    private Double openaiFrequencyPenalty;
    private Integer openaiMaxTokens;
    private String openaiOrg = "";
    private String openaiExtraHeaders = "";

    // Coze
    private String cozeToken = "";
    private String cozeBaseUrl = "";
    private String cozeBotId = "";
    private String cozeUserId = "";

    // 提供简单掩码用于日志/命令显示
    public static String mask(String raw) {
        // Values of six characters or fewer become "***", and longer ones keep three characters at
        // each end, so "abcdefghij" shows as "abc***hij".
        if (raw == null || raw.isBlank()) return "(empty)";
        if (raw.length() <= 6) return "***"; // 太短不暴露
        return raw.substring(0, 3) + "***" + raw.substring(raw.length() - 3);
    }

    /** A setting from the secrets wins when not blank; else the config's value, "" when none. */
    static String pick(String secret, String config) {
        // For example, pick("  ", " v1 ") returns "v1", and pick(null, null) returns "".
        if (secret != null && !secret.isBlank()) return secret.trim();
        return config == null ? "" : config.trim();
    }

    // Getters / Setters
    public String getOpenaiKey(){return safe(openaiKey);}    public void setOpenaiKey(String v){this.openaiKey=trim(v);}    
    public String getOpenaiBaseUrl(){return safe(openaiBaseUrl);}public void setOpenaiBaseUrl(String v){this.openaiBaseUrl=trim(v);}    
    public String getOpenaiModel(){return safe(openaiModel);}public void setOpenaiModel(String v){this.openaiModel=trim(v);}    
    /**
     * The numeric settings are not normalized and stay null until set, so callers must read null
     * as "not given".
     */
    public Double getOpenaiTemperature(){return openaiTemperature;}public void setOpenaiTemperature(Double v){this.openaiTemperature=v;}    
    public Double getOpenaiTopP(){return openaiTopP;}public void setOpenaiTopP(Double v){this.openaiTopP=v;}    
    public Double getOpenaiPresencePenalty(){return openaiPresencePenalty;}public void setOpenaiPresencePenalty(Double v){this.openaiPresencePenalty=v;}    
    public Double getOpenaiFrequencyPenalty(){return openaiFrequencyPenalty;}public void setOpenaiFrequencyPenalty(Double v){this.openaiFrequencyPenalty=v;}    
    public Integer getOpenaiMaxTokens(){return openaiMaxTokens;}public void setOpenaiMaxTokens(Integer v){this.openaiMaxTokens=v;}    
    public String getOpenaiOrg(){return safe(openaiOrg);}public void setOpenaiOrg(String v){this.openaiOrg=trim(v);}    
    public String getOpenaiExtraHeaders(){return safe(openaiExtraHeaders);}public void setOpenaiExtraHeaders(String v){this.openaiExtraHeaders=trim(v);}    

    public String getCozeToken(){return safe(cozeToken);}public void setCozeToken(String v){this.cozeToken=trim(v);}    
    public String getCozeBaseUrl(){return safe(cozeBaseUrl);}public void setCozeBaseUrl(String v){this.cozeBaseUrl=trim(v);}    
    public String getCozeBotId(){return safe(cozeBotId);}public void setCozeBotId(String v){this.cozeBotId=trim(v);}    
    public String getCozeUserId(){return safe(cozeUserId);}public void setCozeUserId(String v){this.cozeUserId=trim(v);}    

    private String safe(String s){return s==null?"":s;}
    private String trim(String s){return s==null?"":s.trim();}
}
