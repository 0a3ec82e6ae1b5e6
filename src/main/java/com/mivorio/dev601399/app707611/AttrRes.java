package com.mivorio.dev601399.app707611;

/**
 * The app's styleables, as aapt generates them from res/values/attrs.xml.
 */
public final class AttrRes {

    public static final class styleable {

        /** adjust (flags width=1, height=2), ancestorId, widthRatio, heightRatio: indexes 0 to 3. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
