/*
 * Fragment for one help page, chosen by a zero-based position that newInstance stores in the
 * arguments. onCreate reads the position back, and onCreateView picks the matching layout.
 * Positions outside 0 to 8 fall back to the base class view.
 */
package ru.ralrorel.multitoplivo.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.ralrorel.multitoplivo.R;

public class HelpPageFragment extends BaseFragment {

  private static final String EXTRA_PAGE_ID = "extra_page_id";

  private int pageId;

  public static HelpPageFragment newInstance(int position) {
    Bundle args = new Bundle();
    args.putInt(EXTRA_PAGE_ID, position);
    HelpPageFragment fragment = new HelpPageFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Read from the arguments, so the page survives fragment recreation.
    pageId = getArguments().getInt(EXTRA_PAGE_ID);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    int layoutId;
    // Layout numbers are one higher than positions: position 0 shows fragment_help_1, and position
    // 8 shows fragment_help_9.
    switch (pageId) {
      case 0:
        layoutId = R.layout.fragment_help_1;
        break;
      case 1:
        layoutId = R.layout.fragment_help_2;
        break;
      case 2:
        layoutId = R.layout.fragment_help_3;
        break;
      case 3:
        layoutId = R.layout.fragment_help_4;
        break;
      case 4:
        layoutId = R.layout.fragment_help_5;
        break;
      case 5:
        layoutId = R.layout.fragment_help_6;
        break;
      case 6:
        layoutId = R.layout.fragment_help_7;
        break;
      case 7:
        layoutId = R.layout.fragment_help_8;
        break;
      case 8:
        layoutId = R.layout.fragment_help_9;
        break;
      default:
        // Any other position, for example 9 or -1, gets whatever BaseFragment.onCreateView
        // returns.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    return inflater.inflate(layoutId, container, false);
  }
}
