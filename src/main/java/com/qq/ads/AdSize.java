/*
 * Describes an ad slot by width, height and a type string. The predefined sizes share the type
 * "mb", except SMART_BANNER, which uses zero dimensions and its own type.
 */
package com.qq.ads;

public class AdSize {

        private int width;
        private int height;
        private String type;

        /**
         * banner size
         */
        public static final AdSize BANNER = new AdSize(320, 50, "mb");

        /**
         * banner_small size
         */
        public static final AdSize BANNER_SMALL = new AdSize(220, 120, "mb");

        /**
         * smart BANNER
         */
        public static final AdSize SMART_BANNER = new AdSize(0, 0, AdSize.SMART_BANNER_STR);

        /**
         * This is a compile-time constant, so SMART_BANNER above gets its value even though the
         * constant is declared after it.
         */
        public static final String SMART_BANNER_STR = "smart_banner";
        
        public final int getWidth() {
                return this.width;
        }
        public final int getHeight() {
                return this.height;
        }
        public final String getType() {
                return type;
        }

        /**
         * Leaves width and height at 0 and type at null.
         */
        public AdSize(){
        }

        AdSize(int width, int height, String type) {
                this.width = width;
                this.height = height;
                this.type = type;
        }
}
