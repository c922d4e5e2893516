// Stand-in for Google Sign-In's SignInButton: a plain button with its word.
package com.google.android.gms.common

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class SignInButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {
    init {
        text = "Sign in with Google"
    }
}
