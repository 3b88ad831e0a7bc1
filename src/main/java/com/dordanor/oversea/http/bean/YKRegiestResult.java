/*
 * Holder of the guest credentials in data, kept under the answer's own JSON key names.
 */
package com.dordanor.oversea.http.bean;

/** Answer of the guest account request: the account and password to register. */
public class YKRegiestResult {
    public DataBean data;

    public static class DataBean {
        public String account;
        public String password;
    }
}
