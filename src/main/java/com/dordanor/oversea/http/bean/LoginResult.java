/*
 * Plain holder whose field names, such as contact_way and nick_name, mirror the JSON keys.
 * LoginListener.loginSuccess receives data as it is.
 */
package com.dordanor.oversea.http.bean;

/** Answer of the login and of the user info request. */
public class LoginResult {
    public DataBean data;

    public static class DataBean {
        public String id;
        public String account;
        public String email;
        public String contact_way;
        public String token;
        public String slug;
        public String nick_name;
        /**
         * Boxed, so an answer without this key leaves it null instead of 0.
         */
        public Integer use_third_pay;
    }
}
