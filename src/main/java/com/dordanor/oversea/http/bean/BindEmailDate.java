/*
 * Plain holder whose public fields take the answer's JSON key names, so data.email is read
 * directly.
 */
package com.dordanor.oversea.http.bean;

/** Answer of the account/email check: the email bound to the account, if any. */
public class BindEmailDate {
    public DataBean data;

    public static class DataBean {
        public String email;
    }
}
