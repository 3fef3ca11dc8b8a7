package evvero.mobile.modules;

import android.app.Activity;

public class SDActivity extends Activity {
}
