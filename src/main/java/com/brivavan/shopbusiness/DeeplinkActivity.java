/*
 * Shows a toast with the incoming intent's "name" and "age" extras, with age -1 when absent. It
 * then builds an ACTION_VIEW intent with a custom-scheme URI, the same two extras and
 * FLAG_ACTIVITY_CLEAR_TOP, and logs it in intent-URI form.
 */
package com.brivavan.shopbusiness;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class DeeplinkActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deeplink);

        Intent intent = getIntent();
        if (intent != null) {
            Toast.makeText(this, "name " + intent.getStringExtra("name") + ",age " + intent.getIntExtra("age", -1),
                    Toast.LENGTH_SHORT).show();
        }

        makeIntentStr();

    }

    void makeIntentStr() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("pushscheme://com.huawei.codelabpush/deeplink?"));

        intent.putExtra("name", "abc");
        intent.putExtra("age", 180);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // URI_INTENT_SCHEME encodes the data, extras and flags into one "intent:" string that
        // Intent.parseUri can turn back into an intent.
        String intentUri = intent.toUri(Intent.URI_INTENT_SCHEME);

        Log.e("intentUri", intentUri);
    }


}
