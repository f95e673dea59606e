package uk.me.dreamgenie;

import android.app.Activity;

// Opened by the Top 10 notification over MainActivity; it shows its label as its title.
public class Vote extends Activity {
}
