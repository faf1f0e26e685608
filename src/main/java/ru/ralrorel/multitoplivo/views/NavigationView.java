/*
 * Help-screen navigation bar with back and next arrows, a finish button and a page counter.
 * Callers toggle the controls for each page through the setup methods. setListener attaches or
 * detaches a HelpNavigationListener, and onClick routes taps on the three controls to it.
 */
package ru.ralrorel.multitoplivo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ralrorel.multitoplivo.R;

public class NavigationView extends FrameLayout implements View.OnClickListener {
	private TextView titleView;
	private ImageView backView;
	private ImageView nextView;
	private Button finishView;

	private HelpNavigationListener listener;

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);

		View root = LayoutInflater.from(context).inflate(R.layout.view_navigation_help, this);
		backView = (ImageView) root.findViewById(R.id.help_nav_back);
		nextView = (ImageView) root.findViewById(R.id.help_nav_next);
		finishView = (Button) root.findViewById(R.id.help_nav_finish);
		titleView = (TextView) root.findViewById(R.id.help_page_number);
	}

	public void setupBack(boolean setupBack) {
		backView.setVisibility(setupBack ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * On the last page the finish button replaces the next arrow; the two are never visible
	 * together.
	 */
	public void setupFinish(boolean lastPage) {
		nextView.setVisibility(lastPage ? View.GONE : View.VISIBLE);
		finishView.setVisibility(lastPage ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * pageIndex is zero-based. Example: pageIndex 0 with pagesCount 5 shows "1", the localized
	 * word, then "5".
	 */
	public void setupTitle(int pageIndex, int pagesCount) {
		String title = String.format("%d %s %d", // %d из %d
				pageIndex + 1, getResources().getString(R.string.help_title_page_of), pagesCount);
		titleView.setText(title);
	}

	public void setListener(HelpNavigationListener listener) {
		this.listener = listener;
		// A null listener also removes the click handlers, so onClick is never reached with no
		// listener to call.
		View.OnClickListener clickListener = listener == null ? null : this;
		backView.setOnClickListener(clickListener);
		nextView.setOnClickListener(clickListener);
		finishView.setOnClickListener(clickListener);
	}

	@Override
	public void onClick(View v) {
		// Controls are matched against the three stored views; a click from any other view is
		// ignored.
		if (v.equals(backView)) {
			listener.onMoveBack();
		} else if (v.equals(nextView)) {
			listener.onMoveNext();
		} else if (v.equals(finishView)) {
			listener.onFinish();
		}
	}
	
	public static interface HelpNavigationListener {
		void onMoveBack();
		void onMoveNext();
		void onFinish();
	}
}
