// Stand-in for the fragment-animations library's MoveAnimation, which is not served here: a small
// working replacement. direction is the way the view moves; entering it slides in from the opposite
// side, leaving it slides out toward that side.
package com.labo.kaji.fragmentanimations;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class MoveAnimation {
    public static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4;

    public static Animation create(int direction, boolean enter, long duration) {
        float dx = direction == LEFT ? -1 : direction == RIGHT ? 1 : 0;
        float dy = direction == UP ? -1 : direction == DOWN ? 1 : 0;
        int s = Animation.RELATIVE_TO_SELF;
        Animation a = enter
                ? new TranslateAnimation(s, -dx, s, 0, s, -dy, s, 0)
                : new TranslateAnimation(s, 0, s, dx, s, 0, s, dy);
        a.setDuration(duration);
        return a;
    }
}
