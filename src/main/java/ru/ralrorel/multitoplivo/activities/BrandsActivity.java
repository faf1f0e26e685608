/*
 * Screen that hosts BrandsFragment in its content container, adding it only on first creation so
 * that a restored fragment is not added twice.
 */
package ru.ralrorel.multitoplivo.activities;

import android.os.Bundle;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.ui.BrandsFragment;

public class BrandsActivity extends BaseActivity implements BrandsFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brands);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_content, BrandsFragment.newInstance())
                    .commit();
        }
    }
}
