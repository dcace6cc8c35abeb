/*
 * Holds one look: its ids, premium flag, product usages and the HairstylesData whose thumbnail the
 * grid shows.
 */
package com.selverel.instantlooks.base.data;

import java.util.ArrayList;

public class LooksData {
    public int LookId;
    public int HairStyleId;
    public boolean isPremium;
    public int lastModified;
    public ArrayList<ProductUsageData> products = new ArrayList<ProductUsageData>();
    
    /**
     * Must be non-null before the look reaches LooksDataGridAdapter.getView, which reads
     * hairData.thumbnail directly.
     */
    public HairstylesData hairData;
    
}
