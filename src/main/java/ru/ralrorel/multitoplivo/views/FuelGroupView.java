/*
 * Compound view that inflates the fuel-type layout into itself and shows a fuel group's name
 * beside a color tag. Its setters restyle the name text.
 */
package ru.ralrorel.multitoplivo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.model.FuelGroup;

public class FuelGroupView extends FrameLayout {
    private TextView typeView;
    private View colorView;

    public FuelGroupView(Context context) {
        super(context);
        init();
    }

    public FuelGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both constructors run this, so typeView and colorView are set before any setter can be
     * called.
     */
    private void init() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.view_fuel_type, this);
        typeView = (TextView) root.findViewById(R.id.block_title_type);
        colorView = root.findViewById(R.id.fuel_color_tag);
    }

    public void setFuelGroup(FuelGroup fuelGroup) {
        typeView.setText(fuelGroup.getName());
        colorView.setBackgroundColor(fuelGroup.getColor());
    }

    /**
     * A null typeface applies the style to the default font family.
     */
    public void setNameTypeFace(int style) {
        typeView.setTypeface(null, style);
    }
    
    public void setTextColor(int color) {
    	typeView.setTextColor(color);
    }
}
