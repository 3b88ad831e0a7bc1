/*
 * Holder of a list of id pairs; DataBean adds nothing to ProductIdBean and only names the element
 * type.
 */
package com.dordanor.oversea.http.bean;

import java.util.List;

/** Answer of the Google product request. */
public class ProductIdListBean {
    public List<DataBean> data;

    public static class DataBean extends ProductIdBean {
    }
}
