package com.welvovio.qari.murottal.alquran;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(GlideBuilder builder) {
        // Images decode to full 32-bit ARGB rather than a lower-precision format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }

}
