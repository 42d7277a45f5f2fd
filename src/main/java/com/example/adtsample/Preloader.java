package com.example.adtsample;

import android.app.Activity;

/**
 * Declares nothing beyond Activity, so it shows no content itself.
 */
public class Preloader extends Activity {
}
