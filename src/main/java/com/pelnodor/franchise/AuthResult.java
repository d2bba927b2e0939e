/*
 * Turns an authorization result map into a status, a result code and an auth code, which the
 * getters return. Each field stays null when its source is missing. A null map leaves all three
 * null.
 */
package com.pelnodor.franchise;

import android.text.TextUtils;

import java.util.Map;

/**
 * The map Alipay's AuthTask.authV2 returns. Its "result" is a query string such as
 * success=true&amp;result_code=200&amp;auth_code=...; removeBrackets strips the quotes or braces
 * around each value.
 */
public class AuthResult {
    private String resultStatus;
    private String resultCode;
    private String authCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        // A missing or empty result still leaves resultStatus set.
        if (TextUtils.isEmpty(result)) {
            return;
        }
        // Each pair splits at its first '=', so a value may itself contain '='. Pairs without '='
        // are skipped, and a repeated key keeps its last value.
        for (String pair : result.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (removeBrackets) {
                // Leading runs of quotes or opening braces and trailing runs of quotes or closing
                // braces go, so {"200"} becomes 200.
                value = value.replaceAll("^[\"{]+|[\"}]+$", "");
            }
            if ("result_code".equals(key)) {
                resultCode = value;
            } else if ("auth_code".equals(key)) {
                authCode = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
