/*
 * Loads an image URL into an ImageView with Picasso, scaling it to fill the view, cropping around
 * the centre and clipping it to an oval.
 */
package com.zenvatix.vkkast.utils;

import android.content.Context;
import android.widget.ImageView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

public class GlideHelper {
    public static void loadRoundPicture(Context context, String url, ImageView iv) {
        Transformation transformation = new RoundedTransformationBuilder().oval(true).build();
        Picasso.with(context).load(url)
                .fit()
                .centerCrop()
                .transform(transformation)
                .into(iv);
    }
}
