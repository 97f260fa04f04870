package org.valneno.tang300;

import androidx.appcompat.app.AppCompatActivity;

public class AuthorIntroActivity extends AppCompatActivity {
}
