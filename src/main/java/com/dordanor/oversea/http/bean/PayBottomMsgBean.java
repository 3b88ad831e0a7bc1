/*
 * Holder of one nested field: data.desc carries the pay-dialog footer text under its JSON name.
 */
package com.dordanor.oversea.http.bean;

/** Answer of the money set info request: the text shown at the bottom of the pay dialog. */
public class PayBottomMsgBean {
    public DataBean data;

    public static class DataBean {
        public String desc;
    }
}
