/*
 * Wraps an inflated average-price block made of a header, a fuel-group view and a price label.
 * setFuelType shows the group in the average-price text color and resets the block to its default
 * texts. setAvgPrice then fills in a price and fades the block in where view animation is
 * available.
 */
package ru.ralrorel.multitoplivo.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.model.AvgPrice;
import ru.ralrorel.multitoplivo.model.FuelGroup;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.utils.UiUtils;

public class PriceStatView {
    private View content;
    private TextView statHeader;
    private FuelGroupView typeView;
    private TextView statPrice;
    /**
     * Fade length in milliseconds; 0 until setAnimationDuration is called.
     */
    private int animationDuration;
    private boolean mWithAnimation;

    public PriceStatView(View view) {
        this.content = view;
        this.statHeader = (TextView) view.findViewById(R.id.stat_header);
        this.typeView = (FuelGroupView) view.findViewById(R.id.stat_fuel_type);
        this.statPrice = (TextView) view.findViewById(R.id.stat_price);
        // animate() needs API 12 (HONEYCOMB_MR1), so older versions skip the fade.
        mWithAnimation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public void setAnimationDuration(int time) {
        animationDuration = time;
    }

    public void setFuelType(FuelGroup fuelGroup) {
        typeView.setFuelGroup(fuelGroup);
        int color = content.getResources().getColor(R.color.text_avg_price);
        typeView.setTextColor(color);
        setAvgPrice(null);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void setAvgPrice(AvgPrice avgPrice) {
        Float price = (avgPrice != null) ? avgPrice.getPrice() : null;

        String headerText;
        String priceText;
        Context context = content.getContext();
        if (price != null) {
            headerText = context.getString(R.string.stat_header);
            priceText = UiUtils.formatPrice(price);

            // Alpha drops to 0 before the view is made visible, so the block does not show at full
            // opacity before the fade starts.
            if (mWithAnimation) {
                content.setAlpha(0f);
            }
            content.setVisibility(View.VISIBLE);
            if (mWithAnimation) {
                // If starting the animation throws NullPointerException, the block is shown at
                // full opacity and the exception is logged.
                try {
                    content.animate().alpha(1f).setDuration (animationDuration);
                } catch (NullPointerException exc) {
                    content.setAlpha(1f);
                    FuelAnalytics.logException(exc);
                }
            }
        } else {
            // With no price, the block keeps its current visibility and alpha; only the texts
            // switch to the defaults.
            headerText = context.getString(R.string.stat_header_default);
            priceText = context.getString(R.string.price_unknown);
        }
        statHeader.setText(headerText);
        statPrice.setText(priceText);
    }
}
