/*
 * Records which product is applied at each category, style and location slot. add keeps one entry
 * per slot by removing the old entry before appending. Readers can get the raw entries, the
 * distinct products used or the product in one slot. set shallow-copies another record's entry
 * list, and equals compares entries in order by identity.
 */
package com.selverel.instantlooks.base.data;

import java.util.ArrayList;

public class ProductRecord {
    
    ArrayList<ProductUsageData> listData = new ArrayList<ProductUsageData>();
    
    public ProductRecord() {

    }
    
    public void clear() {
        listData.clear();
    }

    public void add(ProductsData product, int style, int location, float amount) {
        // Removal matches on product.category, so a different product of the same category at the
        // same slot replaces the old one. For example, two lipsticks added at style 1, location 1
        // leave only the second.
        remove(product.category, style, location);
        ProductUsageData newData = new ProductUsageData();
        newData.product = product;
        newData.style = style;
        newData.location = location;
        // The cast truncates toward zero, so 2.9 stores 2 and -0.5 stores 0.
        newData.amount = (int) amount;
        listData.add(newData);
    }

    public boolean remove(int category, int style, int location) {

        // Caching max is valid because the loop returns right after removing, so only the first
        // matching entry is removed.
        for (int i = 0, max = listData.size(); i < max; i++) {
            ProductUsageData oldData = listData.get(i);
            if (oldData.product.category == category && oldData.style == style && oldData.location == location) {
                listData.remove(i);
                return true;
            }
        }

        return false;
    }

    public ArrayList<ProductsData> getProductList() {
        ArrayList<ProductsData> productList = new ArrayList<ProductsData>();
        for (ProductUsageData data : listData) {
            // contains relies on ProductsData.equals, which that class does not override, so
            // duplicates are detected by reference and the list keeps the order of first use.
            if (!productList.contains(data.product)) {
                productList.add(data.product);
            }
        }
        return productList;
    }
    
    /**
     * Returns the live list, so changes the caller makes alter this record.
     */
    public ArrayList<ProductUsageData> getRecord() {
        return listData;
    }
    
    public ProductsData getProductsData(int category, int style, int location) {
        int max = listData.size();
        for (int i=0; i<max;i++) {
            ProductUsageData data = listData.get(i);
            if (data.product.category == category && data.style == style && data.location == location) {
                return data.product;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public void set(ProductRecord data) {
        // clone copies the list but not its ProductUsageData objects, so the two records share
        // entries while later add or remove calls on one list leave the other untouched.
        this.listData = (ArrayList<ProductUsageData>) data.listData.clone();
    }

    public boolean equals(ProductRecord data) {
        if (listData.size() != data.listData.size())
            return false;
        int max = data.listData.size();
        for (int i = 0; i < max; i++) {
            // Compares references, so a record equals its set copy but not a record whose entries
            // hold equal values in separate objects.
            if (listData.get(i) != data.listData.get(i))
                return false;
        }
        return true;
    }
}
