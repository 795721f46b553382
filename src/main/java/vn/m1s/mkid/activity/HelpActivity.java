/*
 * Shows a static help screen using the product layout, set up through the shared base activity
 * initialisation.
 */
package vn.m1s.mkid.activity;

import android.os.Bundle;

import vn.m1s.mkid.BaseFragmentActivity;
import vn.m1s.mkid.R;

public class HelpActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        initBaseActivity();

    }


}
