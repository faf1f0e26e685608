/*
 * Shows services as a list of names, each row's check mark bound to a set of service codes that
 * the adapter owns. getView reads that set to draw each row, and when checkable it toggles the set
 * on a tap. getSelected hands out the same set, so it always reflects the taps made so far.
 * getServiceIcon derives a badge colour from the service code alone, so a given code always gets
 * the same colour.
 */
package ru.ralrorel.multitoplivo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ralrorel.model.Service;
import ru.ralrorel.multitoplivo.R;

/**
 * Services by name. When checkable, a tap on a row checks or unchecks its service, and
 * getSelected gives the codes checked.
 */
public class ServiceAdapter extends ArrayAdapter<Service> {

    /**
     * Codes of the checked services; a copy of the constructor's set, so taps never change the
     * caller's set.
     */
    private final Set<Integer> mSelected;
    private final boolean mCheckable;

    public ServiceAdapter(Context context, Collection<Service> services, Set<Integer> selectedCodes, boolean checkable) {
        // The services are copied into a new list that ArrayAdapter holds; the resource 0 is
        // unused because getView inflates its own layout.
        super(context, 0, new ArrayList<>(services));
        mSelected = new HashSet<>(selectedCodes);
        mCheckable = checkable;
    }

    /** A plain list of the station's services, none checkable. */
    public ServiceAdapter(Context context, List<Service> services) {
        this(context, services, new HashSet<Integer>(), false);
    }

    /**
     * The service's icon, a round badge of a colour of its own, with its bounds set for
     * TextView.setCompoundDrawables.
     */
    public Drawable getServiceIcon(Service service) {
        GradientDrawable icon = new GradientDrawable();
        icon.setShape(GradientDrawable.OVAL);
        // The hue steps 47 degrees per code and wraps at 360, with fixed saturation and value. For
        // example, code 10 gives 470 % 360 = 110.
        icon.setColor(Color.HSVToColor(new float[] {(service.getCode() * 47) % 360, 0.7f, 0.8f}));
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.padding_3x);
        icon.setSize(size, size);
        icon.setBounds(0, 0, size, size);
        return icon;
    }

    /**
     * Returns the live set, not a copy, so later taps keep changing what the caller holds.
     */
    public Set<Integer> getSelected() {
        return mSelected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        final Service service = getItem(position);
        view.setText(service.getName());
        // Non-checkable rows drop the check-mark drawable, while setChecked below still runs for
        // them.
        if (!mCheckable) view.setCheckMarkDrawable(null);
        view.setChecked(mSelected.contains(service.getCode()));
        if (mCheckable) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the code: remove returns true when the code was checked, and only
                    // otherwise is it added. A first tap on code 5 adds it, and a second tap
                    // removes it.
                    if (!mSelected.remove(service.getCode())) mSelected.add(service.getCode());
                    // Redraws the row from the set, so the row's mark and the set agree after the
                    // tap.
                    view.setChecked(mSelected.contains(service.getCode()));
                }
            });
        }
        return view;
    }
}
