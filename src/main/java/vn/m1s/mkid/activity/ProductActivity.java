/*
 * Shows the product screen layout and runs the shared base activity setup, and does nothing else.
 */
package vn.m1s.mkid.activity;

import android.os.Bundle;

import vn.m1s.mkid.BaseFragmentActivity;
import vn.m1s.mkid.R;

public class ProductActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product);

        initBaseActivity();
    }
}
