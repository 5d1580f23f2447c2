/*
 * Stand-in for the Kotlin Android Extensions accessors of layout/activity_main: the served compiler
 * plugin stops every compile, so each view that MainActivity uses is looked up here by its id.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import com.jalrilor.mask.NestedWebView
import com.likethat.xvideoshot.R

val Activity.appBarLayout: AppBarLayout get() = findViewById<AppBarLayout>(R.id.appBarLayout)!!
val Activity.toolbar: Toolbar get() = findViewById<Toolbar>(R.id.toolbar)!!
val Activity.searchEditText: EditText get() = findViewById<EditText>(R.id.searchEditText)!!
val Activity.progressBar: ProgressBar get() = findViewById<ProgressBar>(R.id.progressBar)!!
val Activity.webView: NestedWebView get() = findViewById<NestedWebView>(R.id.webView)!!
val Activity.retryButton: Button get() = findViewById<Button>(R.id.retryButton)!!
val Activity.splashView: View get() = findViewById<View>(R.id.splashView)!!
val Activity.logoView: ImageView get() = findViewById<ImageView>(R.id.logoView)!!
