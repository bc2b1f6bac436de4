package com.priterex.booklib;

import android.support.v4.app.FragmentActivity;

/**
 * Base of every booklib screen.
 */
public class MyActivity extends FragmentActivity {
}
