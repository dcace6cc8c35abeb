/*
 * Plain catalog entry for one product, with text, color, gloss, glitter, price and URL fields.
 * ProductRecord matches entries by category and compares them by reference.
 */
package com.selverel.instantlooks.base.data;

public class ProductsData {
    public int ProductId;
    public int category;
    public String brand;
    public String name;
    public String shade;
    public int color;
    public int lastModified;
    public int gloss;
    public int glitter;
    public String price;
    
    public String vendorUrl;
    public String imageUrl;
    
    public int amount;
}
