/*
 * Stores the SDK's settings in private SharedPreferences files. The static helpers and
 * ServiceClient use the same file, so the auto-login flag sits beside the account and session
 * keys; putValue writes into any other file the caller names. Every write goes through apply(),
 * which updates the in-memory values at once and saves to disk in the background. Each getter
 * returns its own default until its key is set.
 */
package com.dordanor.oversea;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings (SharedPreferences). ServiceClient holds the account and the
 * session; the static helpers keep the auto-login flag and write other preference files.
 */
public class SdkPreferences {

    /**
     * Shared by the static helpers and every ServiceClient; renaming it would leave earlier saved
     * values behind in the old file.
     */
    private static final String FILE = "com_dordanor_oversea_sdk";
    private static final String AUTO_LOGIN = "auto_login";

    public static boolean canAutoLogin(Context context) {
        // Reads false until setAutoLogin has stored a value.
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(AUTO_LOGIN, false);
    }

    public static void setAutoLogin(Context context, boolean autoLogin) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(AUTO_LOGIN, autoLogin).apply();
    }

    /**
     * file names any preferences file, which Android creates on the first write; every key holds a
     * string.
     */
    public static void putValue(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * The logged-in account and its session. Ids and the token read as "" until set.
     */
    public static class ServiceClient {

        /**
         * SharedPreferences returns one instance per file name within a process, so several
         * ServiceClients see each other's writes.
         */
        private final SharedPreferences preferences;

        public ServiceClient(Application application) {
            preferences = application.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        }

        private void put(String key, String value) {
            // Used by the string setters; putting null removes the key, so its getter returns the
            // default again.
            preferences.edit().putString(key, value).apply();
        }

        public String getGameId() {
            return preferences.getString("game_id", "");
        }

        public void setGameId(String gameId) {
            put("game_id", gameId);
        }

        public void setLogin(boolean login) {
            preferences.edit().putBoolean("login", login).apply();
        }

        public String getSlug() {
            return preferences.getString("slug", "");
        }

        public void setSlug(String slug) {
            put("slug", slug);
        }

        public String getToken() {
            return preferences.getString("token", "");
        }

        public void setToken(String token) {
            put("token", token);
        }

        public String getUserId() {
            // Unlike the game id, slug and token, this reads null until set, as do the pay
            // message, email, contact, account, password, protocol and service text.
            return preferences.getString("user_id", null);
        }

        public void setUserId(String userId) {
            put("user_id", userId);
        }

        public String getPayBottomMsg() {
            return preferences.getString("pay_bottom_msg", null);
        }

        public void savePayBottomMsg(String message) {
            put("pay_bottom_msg", message);
        }

        public String getEmail() {
            return preferences.getString("email", null);
        }

        public void setEmail(String email) {
            put("email", email);
        }

        public String getContactWay() {
            return preferences.getString("contact_way", null);
        }

        public void setContactWay(String contactWay) {
            put("contact_way", contactWay);
        }

        public String getAccount() {
            return preferences.getString("account", null);
        }

        public void setAccount(String account) {
            put("account", account);
        }

        public String getSavedAccount() {
            // Reads the same "account" key as getAccount.
            return getAccount();
        }

        public String getSavedPassword() {
            return preferences.getString("password", null);
        }

        public boolean isRememberPassword() {
            return preferences.getBoolean("remember_password", false);
        }

        public void savePassword(boolean remember) {
            // Stores only the remember flag; getSavedPassword reads the password itself from the
            // "password" key.
            preferences.edit().putBoolean("remember_password", remember).apply();
        }

        public int getUseThirdPay() {
            // Defaults to 1 when never set.
            return preferences.getInt("use_third_pay", 1);
        }

        public void setUseThirdPay(int useThirdPay) {
            preferences.edit().putInt("use_third_pay", useThirdPay).apply();
        }

        public String getProtocolAgree() {
            return preferences.getString("protocol_agree", null);
        }

        public void setProtocolAgree(String agree) {
            put("protocol_agree", agree);
        }

        public String getServiceText() {
            return preferences.getString("service_text", null);
        }
    }
}
