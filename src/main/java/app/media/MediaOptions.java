/*
 * Holds a widget's string options in a Hashtable and reads them as strings, ints and booleans,
 * treating empty values like missing ones. From the transIn options it builds Android property
 * animations: a fade to alpha 0 or 1, or a fly of the view along one or more compass letters
 * measured against the region's bounds. Several methods are extra names that forward to the same
 * few accessors.
 */
package app.media;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.AbsoluteLayout;

import app.layout.Bounds;

import com.google.common.base.Strings;

import timber.log.Timber;

import java.util.Hashtable;

public final class MediaOptions {
    public Hashtable<String, String> options;

    public MediaOptions() {
        this.options = new Hashtable<>();
    }

    public final AnimatorSet createTransitionIn(Bounds regionBounds, View view, Bounds bounds) {
        return buildAnimation(regionBounds, view, bounds, "transIn", "transInDuration", "transInDirection");
    }

    /**
     * name, durationOption and directionOption are option keys, and the value under name must be
     * fadeout, fadein or fly, matched ignoring case. A missing or other value throws, and rethrow
     * passes it on unchecked, so callers can check hasTransition first, which accepts exactly
     * these three.
     */
    public final AnimatorSet buildAnimation(Bounds regionBounds, View view, Bounds bounds, String name, String durationOption, String directionOption) {
        try {
            String animation = getOrDefault(name, null);
            if (animation == null) {
                Timber.tag("XFA:MediaOption").i("animationSelector: animation not found. %s", name);
                throw new Exception("Animation not found");
            }
            int width;
            int height;
            int x;
            int y;
            // With no bounds, the view's current size and position are the target.
            if (bounds == null) {
                width = view.getWidth();
                height = view.getHeight();
                x = (int) view.getX();
                y = (int) view.getY();
            } else {
                width = bounds.width;
                height = bounds.height;
                x = bounds.x;
                y = bounds.y;
            }
            AnimatorSet set = new AnimatorSet();
            // Duration in ms, 2000 when the option is missing or not a whole number.
            set.setDuration(this.getIntOrDefault(2000, durationOption));
            if (animation.equalsIgnoreCase("fadeout")) {
                set.playTogether(ObjectAnimator.ofFloat(view, "alpha", new float[]{0.0F}));
            } else if (animation.equalsIgnoreCase("fadein")) {
                set.playTogether(ObjectAnimator.ofFloat(view, "alpha", new float[]{1.0F}));
                // Only an incoming fade first hides the view and places it at its target, so it
                // fades in where it will stay.
                if (name.equals("transIn")) {
                    view.setAlpha(0.0F);
                    view.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
                }
            } else {
                if (!animation.equalsIgnoreCase("fly")) {
                    throw new Exception("Unable to construct known Animation.");
                }
                // Each letter adds one animator, and they all play together; for example NW moves
                // diagonally. Letters other than N, S and W act as E.
                String direction = this.getOrDefault(directionOption, "E");
                for (int index = 0; index < direction.length(); index++) {
                    char letter = direction.charAt(index);
                    ObjectAnimator animator;
                    // An incoming move starts 10 px outside the region and ends at the target:
                    // with a 1080 px high region and y 0, N animates y from 1090 to 0, rising from
                    // below.
                    if (name.equals("transIn")) {
                        if (letter == 'N') {
                            animator = ObjectAnimator.ofFloat(view, "y", new float[]{regionBounds.height + 10, y});
                            Timber.tag("XFA:MediaOption").i("animationSelector: transIn North, moving y position from %s to %s. My target is at %s x %s [%s, %s]", regionBounds.height + 10, y, view.getWidth(), view.getHeight(), view.getX(), view.getY());
                        } else if (letter == 'S') {
                            animator = ObjectAnimator.ofFloat(view, "y", new float[]{-10 - regionBounds.height, y});
                            Timber.tag("XFA:MediaOption").i("animationSelector: transIn South, moving y position from %s to %s. My target is at %s x %s [%s, %s]", -10 - regionBounds.height, y, view.getWidth(), view.getHeight(), view.getX(), view.getY());
                        } else {
                            animator = letter == 'W' ? ObjectAnimator.ofFloat(view, "x", new float[]{regionBounds.width + 10, x}) : ObjectAnimator.ofFloat(view, "x", new float[]{-10 - regionBounds.width, x});
                        }
                    } else {
                        // An outgoing move animates from the current value to 10 px past the edge
                        // the letter names: N to -10 - height, W to -10 - width, and S and E
                        // beyond the far edges.
                        animator = letter == 'N' ? ObjectAnimator.ofFloat(view, "y", new float[]{-10 - regionBounds.height}) : (letter == 'S' ? ObjectAnimator.ofFloat(view, "y", new float[]{regionBounds.height + 10}) : (letter == 'W' ? ObjectAnimator.ofFloat(view, "x", new float[]{-10 - regionBounds.width}) : ObjectAnimator.ofFloat(view, "x", new float[]{regionBounds.width + 10})));
                    }
                    set.playTogether(animator);
                }
            }
            return set;
        } catch(Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * The default comes before the name. For example "1500" gives 1500, while "abc" leaves the
     * default.
     */
    public final int getIntOrDefault(int defaultValue, String name) {
        String value = this.options.get(name);
        if (Strings.isNullOrEmpty(value)) {
            return defaultValue;
        }
        try {
            defaultValue = Integer.parseInt(value);
        } catch (NumberFormatException exception) {
        }
        return defaultValue;
    }

    public final String getOption(String name) {
        return this.options.get(name);
    }

    public final String getOrDefault(String name, String defaultValue) {
        String value = this.options.get(name);
        if (Strings.isNullOrEmpty(value)) {
            return defaultValue;
        }
        return value;
    }

    /**
     * True only for "true" in any case or exactly "1"; anything else, including "yes", is false.
     */
    public final boolean getBoolean(String name) {
        String value = this.options.get(name);
        boolean nullOrEmpty = Strings.isNullOrEmpty(value);
        boolean result = false;
        if (nullOrEmpty) {
            return false;
        }
        return value.equalsIgnoreCase("true") || value.equals("1") ? true: result;
    }

    public final boolean hasTransition(String name) {
        String value = this.getOrDefault(name, "");
        return value.equalsIgnoreCase("fadeout") || value.equalsIgnoreCase("fadein") || value.equalsIgnoreCase("fly");
    }

    /**
     * Replaces any earlier value for name. Hashtable throws NullPointerException for a null name
     * or value.
     */
    public final void setOption(String name, String value) {
        if (this.options.get(name) != null) {
            this.options.remove(name);
        }
        this.options.put(name, value);
    }

    // The names the widgets call these accessors by
    public final String get(String name) {
        return getOption(name);
    }

    public final String getOptionValue(String name) {
        return getOption(name);
    }

    public final String getOption(String name, String defaultValue) {
        return getOrDefault(name, defaultValue);
    }

    public final int getInt(int defaultValue, String name) {
        return getIntOrDefault(defaultValue, name);
    }

    public final void put(String name, String value) {
        setOption(name, value);
    }

    /**
     * has and hasOption answer whether the key holds a known transition name, so a key holding any
     * other value gives false.
     */
    public final boolean has(String name) {
        return hasTransition(name);
    }

    public final boolean hasOption(String name) {
        return hasTransition(name);
    }

    /**
     * These three forward to createTransitionIn, so each builds the transIn animation.
     */
    public final AnimatorSet createTransition(Bounds regionBounds, View view, Bounds bounds) {
        return createTransitionIn(regionBounds, view, bounds);
    }

    public final AnimatorSet buildInTransition(Bounds regionBounds, View view, Bounds bounds) {
        return createTransitionIn(regionBounds, view, bounds);
    }

    public final AnimatorSet buildTransition(Bounds regionBounds, View view, Bounds bounds) {
        return createTransitionIn(regionBounds, view, bounds);
    }

    /**
     * Casting to the inferred unchecked type lets a checked Throwable leave a method that declares
     * no checked exceptions; the return type lets callers write throw rethrow(e).
     */
    private static<T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
