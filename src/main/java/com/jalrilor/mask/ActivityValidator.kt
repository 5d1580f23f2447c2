/*
 * Stateless helpers that show or hide the soft keyboard for a given view and check whether a
 * context is an Activity that has not begun finishing.
 */
package com.jalrilor.mask

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object ActivityValidator {
    fun hideKeyboard(context: Context, view: View) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun isActivityAlive(context: Context?): Boolean {
        // Returns false for null, for any context that is not an Activity, and for an Activity
        // whose finish has already been called.
        return context != null && context is Activity && !context.isFinishing
    }

    fun showKeyboard(context: Context, view: View) {
        // The view is made focusable and focused before the input method service is asked to show
        // the keyboard for it.
        view.apply {
            isFocusable = true
            isFocusableInTouchMode = true
            if (!isFocused) {
                requestFocus()
            }
        }
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(view, 0)
    }
}
