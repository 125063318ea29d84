package com.dravirel.dialog;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Loads view animations from anim resources.
 */
public class OptAnimationLoader {

    /**
     * Returns the animation of that id. A root &lt;set&gt; gives an AnimationSet.
     */
    public static Animation loadAnimation(Context context, int id) {
        return AnimationUtils.loadAnimation(context, id);
    }
}
