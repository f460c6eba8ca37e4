/*
 * Applies one of two Roboto condensed typefaces to every text view under a given view by walking
 * the view tree recursively. Each typeface is loaded from the app assets on first use and cached
 * in a static field.
 */
package com.norteza.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

public class FontUtils {

    private static Typeface robotoCondensedTypeFace;
    private static Typeface robotoBoldCondensedTypeFace;

    public static void setRobotoCondensedFont(Context context, View v) {
        // Loaded once per process; later calls reuse the cached Typeface, even when a different
        // Context is passed.
        if (robotoCondensedTypeFace == null) {

            robotoCondensedTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto/Roboto-Condensed.ttf");
        }
        setFont(v, robotoCondensedTypeFace);
    }

    public static void setRobotoCondensedFont(Activity activity) {
        // Starts from the activity's content frame, so every view placed by setContentView is
        // covered.
        setRobotoCondensedFont(activity, activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    public static void setRobotoBoldCondensedFont(Context context, View v) {
        if (robotoBoldCondensedTypeFace == null) {
            robotoBoldCondensedTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto/Roboto-BoldCondensed.ttf");
        }
        setFont(v, robotoBoldCondensedTypeFace);
    }

    /**
     * Recurses into the children of each ViewGroup; TextView leaves, EditText among them, get the
     * typeface, and other views are left unchanged.
     */
    private static void setFont(View v, Typeface robotoTypeFace) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                setFont(((ViewGroup) v).getChildAt(i), robotoTypeFace);
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(robotoTypeFace);
        } else if (v instanceof EditText ) {
            ((EditText) v).setTypeface(robotoTypeFace);
        }
    }
}
