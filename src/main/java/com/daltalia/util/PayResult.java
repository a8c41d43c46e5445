/*
 * Picks the resultStatus value out of the payment answer by splitting it at ";" and taking the
 * text between the key's "={" and the last "}"; the other parts are skipped.
 */
package com.daltalia.util;

/**
 * Reads Alipay's answer "resultStatus={9000};memo={...};result={...}".
 * 9000 is paid, 6001 cancelled.
 */
public class PayResult {
    /**
     * Stays "" when the answer is null or has no resultStatus part.
     */
    private String resultStatus = "";

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        // If several parts start with "resultStatus=", the last one wins.
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus=")) {
                resultStatus = getValue(part, "resultStatus");
            }
        }
    }

    private String getValue(String content, String key) {
        String prefix = key + "={";
        // Example: "resultStatus={9000}" gives begin 0+14=14 and end 18, so "9000".
        return content.substring(content.indexOf(prefix) + prefix.length(), content.lastIndexOf("}"));
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
