/*
 * Holds one makeup setting (color, intensity, gloss, glitter and an option index) along with the
 * int tables that name categories, options and tools. Instances are reset, copied, assigned and
 * compared field by field. The static getToolOptionPair turns a category, a 1-based style level
 * and a layer into a rendering tool and an option. Any field the combination does not define is
 * left at -1.
 */
package com.selverel.instantlooks.base.data;

public class MakeupData {
    
    /**
     * Both fields start at -1, which is how getToolOptionPair marks an undefined result, so each
     * must be checked separately. For example, EYE_SHADOWS with level 1 and layer 2 gives option
     * SHADOW_1 but tool -1.
     */
    public static class ToolOptionPair {
        public int tool = -1;
        public int option = -1;
    }
    
    /**
     * Real categories run contiguously from 0 to 9, so LAST (10) equals their count; NOT_SUPPORTED
     * (-1) lies outside that range.
     */
    public static class Category {
        public static final int NOT_SUPPORTED = -1;
        
        // tools categories
        public static final int EYE_SHADOWS = 0;
        public static final int EYE_LINERS = 1;
        public static final int EYE_MASCARA = 2;
        public static final int EYE_BROWS = 3;
        
        public static final int LIP_LIPSTICKS = 4;
        public static final int LIP_LIPGLOSS = 5;
        public static final int LIP_LIPLINER = 6;
        
        public static final int FACE_FOUNDATION = 7;
        public static final int FACE_CONCEALER = 8;
        public static final int FACE_BLUSH = 9;
        
        public static final int LAST = 10;
    }
    
    /**
     * Options come in four blocks of four in the order BLUSH, LINER, MASCARA, SHADOW, so each
     * value is block*4 + (level-1). For example, SHADOW_3 = 3*4 + 2 = 14, and LAST is 16.
     */
    public static class Option {
        // makeup options supported
        
        public static final int BLUSH_1 = 0;
        public static final int BLUSH_2 = 1;
        public static final int BLUSH_3 = 2;
        public static final int BLUSH_4 = 3;
        
        public static final int LINER_1 = 4;
        public static final int LINER_2 = 5;
        public static final int LINER_3 = 6;
        public static final int LINER_4 = 7;

        public static final int MASCARA_1 = 8;
        public static final int MASCARA_2 = 9;
        public static final int MASCARA_3 = 10;
        public static final int MASCARA_4 = 11;

        public static final int SHADOW_1 = 12;
        public static final int SHADOW_2 = 13;
        public static final int SHADOW_3 = 14;
        public static final int SHADOW_4 = 15;
        
        public static final int LAST = 16;
    }
    
    /**
     * Tools 0 to 8 are single tools and 9 to 16 are eye shadow layers, where SHADOW_n_m is layer m
     * of style n. Style 1 has one layer, styles 2 and 4 have two and style 3 has three, which
     * makes eight shadow tools; LAST is 17.
     */
    public static class Tool {
        public static final int FOUNDATION = 0;
        public static final int BLUSH = 1;
        public static final int CONCEALER = 2;
        public static final int LIP_COLOR = 3;
        public static final int LIP_GLOSS = 4;
        public static final int LIP_LINER = 5;
        public static final int LINERS = 6;
        public static final int MASCARA = 7;
        public static final int BROWS = 8;

        public static final int SHADOW_1_1 = 9;
        
        public static final int SHADOW_2_1 = 10;
        public static final int SHADOW_2_2 = 11;
        
        public static final int SHADOW_3_1 = 12;
        public static final int SHADOW_3_2 = 13;
        public static final int SHADOW_3_3 = 14;

        public static final int SHADOW_4_1 = 15;
        public static final int SHADOW_4_2 = 16;
        
        public static final int LAST = 17;
    }
    
    /**
     * These defaults are the same values reset() restores.
     */
    public int color = 0;
    public float intensity = 0.f;
    public float gloss = 0.f;
    public float glitter = 0.f;

    public int option = -1;
    
    public MakeupData() {
        
    }
    
    public void reset() {
        color = 0;
        intensity = 0.f;
        gloss = 0.f;
        glitter = 0.f;
        option = -1;
    }
    
    /**
     * Every field is a primitive, so this field copy gives an instance fully independent of the
     * original.
     */
    public MakeupData copy() {
        MakeupData data = new MakeupData();
        data.color = this.color;
        data.intensity = this.intensity;
        data.gloss = this.gloss;
        data.glitter = this.glitter;
        data.option = this.option;
        return data;
    }
    
    /**
     * other must be non-null; its fields are copied in place, so existing references to this
     * instance see the new values.
     */
    public void set(MakeupData other) {
        color = other.color;
        intensity = other.intensity;
        gloss = other.gloss;
        glitter = other.glitter;
        option = other.option;
    }
    
    /**
     * The parameter type is MakeupData, so this overloads Object.equals instead of overriding it,
     * and calls made through an Object reference still compare identity. The floats are compared
     * with !=, so 0.0 equals -0.0 and a NaN field makes two instances unequal.
     */
    public boolean equals(MakeupData other) {
        return !(color != other.color || intensity != other.intensity || gloss != other.gloss || glitter != other.glitter || option != other.option);
    }

    // level is the 1-based style number (1..4), layer the 1-based location within that style
    public static ToolOptionPair getToolOptionPair(int category, int level, int layer) {
        ToolOptionPair toolOptionPair = new ToolOptionPair();
        
        switch (category) {
            // Eye shadow takes the option from the level alone and then the tool from the layer.
            // For example, level 3 with layer 2 gives option SHADOW_3 (14) and tool SHADOW_3_2
            // (13), while level 2 with layer 3 gives option SHADOW_2 and tool -1, because style 2
            // has only two layers.
            case Category.EYE_SHADOWS:
                if (level == 1) {
                    toolOptionPair.option = Option.SHADOW_1;
                    if (layer == 1) {
                        toolOptionPair.tool = Tool.SHADOW_1_1;
                    }
                } else if (level == 2) {
                    toolOptionPair.option = Option.SHADOW_2;
                    if (layer == 1) {
                        toolOptionPair.tool = Tool.SHADOW_2_1;
                    } else if (layer == 2) {
                        toolOptionPair.tool = Tool.SHADOW_2_2;
                    }
                } else if (level == 3) {
                    toolOptionPair.option = Option.SHADOW_3;
                    if (layer == 1) {
                        toolOptionPair.tool = Tool.SHADOW_3_1;
                    } else if (layer == 2) {
                        toolOptionPair.tool = Tool.SHADOW_3_2;
                    } else if (layer == 3) {
                        toolOptionPair.tool = Tool.SHADOW_3_3;
                    }
                } else if (level == 4) {
                    toolOptionPair.option = Option.SHADOW_4;
                    if (layer == 1) {
                        toolOptionPair.tool = Tool.SHADOW_4_1;
                    } else if (layer == 2) {
                        toolOptionPair.tool = Tool.SHADOW_4_2;
                    }
                }
            break;

            case Category.EYE_LINERS:
                // Liner, mascara and blush accept only layer 1 and use one fixed tool, choosing
                // the option by level. A level of 0 or below still passes level <= 4, so the tool
                // is set while the option stays -1. Level 5, or any layer other than 1, leaves
                // both fields at -1.
                if (level <= 4) {
                    if (layer == 1) {
                        if (level == 1) {
                            toolOptionPair.option = Option.LINER_1;
                        } else if (level == 2) {
                            toolOptionPair.option = Option.LINER_2;
                        } else if (level == 3) {
                            toolOptionPair.option = Option.LINER_3;
                        } else if (level == 4) {
                            toolOptionPair.option = Option.LINER_4;
                        }
                        toolOptionPair.tool = Tool.LINERS;
                    }
                }
                break;

            case Category.EYE_MASCARA:
                if (level <= 4) {
                    if (layer == 1) {
                        if (level == 1) {
                            toolOptionPair.option = Option.MASCARA_1;
                        } else if (level == 2) {
                            toolOptionPair.option = Option.MASCARA_2;
                        } else if (level == 3) {
                            toolOptionPair.option = Option.MASCARA_3;
                        } else if (level == 4) {
                            toolOptionPair.option = Option.MASCARA_4;
                        }
                        toolOptionPair.tool = Tool.MASCARA;
                    }
                }
                break;

            // Brows and the lip and face tools ignore level and layer, and they leave the option
            // at -1.
            case Category.EYE_BROWS:
                toolOptionPair.tool = Tool.BROWS;
                break;

            case Category.LIP_LIPGLOSS:
                toolOptionPair.tool = Tool.LIP_GLOSS;
                break;

            case Category.LIP_LIPLINER:
                toolOptionPair.tool = Tool.LIP_LINER;
                break;

            case Category.LIP_LIPSTICKS:
                toolOptionPair.tool = Tool.LIP_COLOR;
                break;

            case Category.FACE_FOUNDATION:
                toolOptionPair.tool = Tool.FOUNDATION;
                break;

            case Category.FACE_CONCEALER:
                toolOptionPair.tool = Tool.CONCEALER;
                break;

            // For example, level 2 with layer 1 gives option BLUSH_2 (1) and tool BLUSH (1), while
            // layer 2 gives -1 for both.
            case Category.FACE_BLUSH:
                if (level <= 4) {
                    if (layer == 1) {
                        if (level == 1) {
                            toolOptionPair.option = Option.BLUSH_1;
                        } else if (level == 2) {
                            toolOptionPair.option = Option.BLUSH_2;
                        } else if (level == 3) {
                            toolOptionPair.option = Option.BLUSH_3;
                        } else if (level == 4) {
                            toolOptionPair.option = Option.BLUSH_4;
                        }
                        toolOptionPair.tool = Tool.BLUSH;
                    }
                }
                break;

            // Unknown categories, NOT_SUPPORTED included, return -1 in both fields.
            default:
                break;
        }
        
        
        return toolOptionPair;
    }
    
}
