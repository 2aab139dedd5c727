package by.soldalio.translating;

import android.support.v7.app.AppCompatActivity;

/**
 * Parent of the fragment-navigating activities. The fragments run their own SpiceManagers.
 */
public abstract class BaseSpiceActivity extends AppCompatActivity {
}
