/*
 * Keeps the remembered accounts as one Gson JSON array in a private preferences file. Every method
 * reloads the whole list, and saveCurrentUser rewrites the whole list. Position carries meaning:
 * index 0 is the current user.
 */
package com.dordanor.oversea.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordanor.oversea.WolfSdk;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * The accounts remembered on this device, the current (last saved) one first.
 */
public class UserUtils {

    private static final String USERS = "users";

    private static SharedPreferences store() {
        return WolfSdk.INSTANCE.getApp().getSharedPreferences("com_dordanor_oversea_users", Context.MODE_PRIVATE);
    }

    /**
     * Puts the user first, in place of an entry with the same account; a user not to be
     * remembered only drops that entry.
     */
    public static void saveCurrentUser(User user) {
        List<User> users = getAllUser();
        // Removal goes through the iterator, which avoids ConcurrentModificationException.
        // Objects.equals lets a null account match other null accounts.
        for (Iterator<User> it = users.iterator(); it.hasNext(); ) {
            if (Objects.equals(it.next().account, user.account)) {
                it.remove();
            }
        }
        // For example, with the list [A, B], saving B as remembered gives [B, A], and saving B as
        // not remembered gives [A].
        if (user.remember) {
            users.add(0, user);
        }
        store().edit().putString(USERS, new Gson().toJson(users)).apply();
    }

    /**
     * The last saved user, or null if none is remembered.
     */
    public static User getCurrentUser() {
        List<User> users = getAllUser();
        return users.isEmpty() ? null : users.get(0);
    }

    public static List<User> getAllUser() {
        String json = store().getString(USERS, null);
        List<User> users = new ArrayList<>();
        if (json != null) {
            // Arrays.asList is fixed-size, so its items are copied into an ArrayList that callers
            // and saveCurrentUser can change.
            users.addAll(Arrays.asList(new Gson().fromJson(json, User[].class)));
        }
        return users;
    }

    public static class User {

        private String account;
        private String password;
        /**
         * Defaults to false, so a User never passed through setRemember is dropped rather than
         * kept by saveCurrentUser.
         */
        private boolean remember;

        public User(String account, String password) {
            this.account = account;
            this.password = password;
        }

        public User setRemember(boolean remember) {
            this.remember = remember;
            return this;
        }

        public String getAccount() {
            return account;
        }

        public String getPassword() {
            return password;
        }
    }
}
