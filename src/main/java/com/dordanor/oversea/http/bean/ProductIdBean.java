/*
 * Pairs one game product id with its Play product id, using the JSON key names.
 */
package com.dordanor.oversea.http.bean;

/** A game product id and the Google Play product id it is sold as. */
public class ProductIdBean {
    public String game_product_id;
    public String google_product_id;
}
