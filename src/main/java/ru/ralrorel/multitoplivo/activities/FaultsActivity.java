/*
 * Screen that hosts FaultsFragment for one station, whose id travels in the extras_station_id
 * extra set by getIntent. When the fragment reports that a fault was sent, the activity finishes
 * with RESULT_FAULT_DID_SEND for its caller.
 */
package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.ui.FaultsFragment;

public class FaultsActivity extends StationsActivity implements FaultsFragment.Callback {

    /**
     * One above RESULT_FIRST_USER, so it cannot clash with RESULT_OK or RESULT_CANCELED.
     */
    public static final int RESULT_FAULT_DID_SEND = RESULT_FIRST_USER + 1;

    public static Intent getIntent(Context context, String stationId) {
        Intent i = new Intent(context, FaultsActivity.class);
        i.putExtra("extras_station_id", stationId);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compat);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            String stationId = getIntent().getStringExtra("extras_station_id");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_content, FaultsFragment.newInstance(stationId))
                    .commit();
        }
    }

    @Override
    public void faultDidSend() {
        finishWithResult(RESULT_FAULT_DID_SEND);
    }

    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
