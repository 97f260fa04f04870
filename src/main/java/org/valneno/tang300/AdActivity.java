package org.valneno.tang300;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that may carry ads. The ad code itself lives in the screens that show one.
 */
public class AdActivity extends AppCompatActivity {
}
