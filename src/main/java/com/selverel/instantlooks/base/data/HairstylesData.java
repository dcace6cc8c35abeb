/*
 * Plain data holder for one hairstyle: catalog fields, an int histogram, an array of Vector2D
 * points, three asset name strings and a color. It also has nested constant sets for hair length
 * and hair color, where -1 stands for none.
 */
package com.selverel.instantlooks.base.data;

import com.selverel.math.Vector2D;

public class HairstylesData {
    
    /**
     * HairLength and HairColor are used only as holders of int constants. NOHAIR and NOCOLOR take
     * -1, so the values from 0 upward stay free for real lengths and colors.
     */
    public class HairLength {
        public static final int NOHAIR = -1;
        public static final int SHORT = 0;
        public static final int MEDIUM = 1;
        public static final int LONG = 2;
    }
    
    public class HairColor {
        public static final int NOCOLOR = -1;
        public static final int BLONDE = 0;
        public static final int RED = 1;
        public static final int BROWN = 2;
    }
    
    
    public int HairStyleId;
    
    public String name;
    public int category;
    public String owner;
    public int lastModified;
    public boolean isPremium;
    public String version;

    public int histogram[];

    public Vector2D points[];

    /**
     * LooksDataGridAdapter.getView builds the path as directory + "/" + thumbnail, so this holds a
     * name relative to that directory.
     */
    public String thumbnail;
    public String front;
    public String alpha;
    
    public int color;
    
}
