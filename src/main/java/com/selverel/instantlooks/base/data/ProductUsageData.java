/*
 * One use of a product: which product, at which style and location, and the whole-number amount.
 */
package com.selverel.instantlooks.base.data;

public class ProductUsageData {
    public int ProductId;
    public int style;
    public int location;
    public int amount;
    
    public ProductsData product;
}
