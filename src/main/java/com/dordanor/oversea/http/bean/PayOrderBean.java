/*
 * Holder whose nested data.fs_number carries the order number under its JSON key name.
 */
package com.dordanor.oversea.http.bean;

/** Answer of the pay order request: the server's order number. */
public class PayOrderBean {
    public DataBean data;

    public static class DataBean {
        public String fs_number;
    }
}
