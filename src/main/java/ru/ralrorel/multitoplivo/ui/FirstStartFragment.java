/*
 * First-run screen. It shows the saved fuel group and lets the user pick another one. It opens the
 * terms and privacy links through the host BaseActivity and calls FirstStartListener.submit when
 * the user confirms. onViewCreated looks up the views, and onActivityCreated, which runs after it,
 * loads the stored fuel type id and attaches the remaining listeners. Flags stop repeated taps:
 * submit fires at most once per instance, and each link opens once until onResume clears its flag.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.activities.BaseActivity;
import ru.ralrorel.multitoplivo.adapters.FuelTypesAdapter;
import ru.ralrorel.multitoplivo.controllers.FuelViewController;
import ru.ralrorel.multitoplivo.controllers.SettingsController;
import ru.ralrorel.multitoplivo.model.FuelGroup;
import ru.ralrorel.multitoplivo.storage.preferences.SettingsPrefs;
import ru.ralrorel.multitoplivo.views.FuelGroupView;

public class FirstStartFragment extends BaseFragment implements View.OnClickListener {

  public interface FirstStartListener {
    void submit();
  }

  /**
   * Set in onAttach, which throws unless the host implements FirstStartListener.
   */
  private FirstStartListener mCallback;

  private FuelGroupView typeView;
  private TextView      termsOfServiceView;
  private TextView      privacyView;

  /**
   * Set when a link is opened and cleared in onResume, so a second tap before the fragment resumes
   * does not open a second viewer.
   */
  private boolean mShowTermsOfService = false;
  private boolean mShowPrivacy        = false;
  /**
   * Never cleared, so submit reaches the host at most once per fragment instance.
   */
  private boolean mSubmit             = false;

  public static FirstStartFragment newInstance() {
    return new FirstStartFragment();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (!(activity instanceof FirstStartListener)) {
      throw new ClassCastException("Activity must implement fragment's callbacks " + TAG);
    }
    mCallback = (FirstStartListener) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_firststart, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    typeView = (FuelGroupView) view.findViewById(R.id.start_fuel_type);
    termsOfServiceView = (TextView) view.findViewById(R.id.start_terms_of_service);
    privacyView = (TextView) view.findViewById(R.id.start_privacy);
    view.findViewById(R.id.start_submit).setOnClickListener(this);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    FuelViewController vc = FuelViewController.newInstance(getActivity());
    SettingsPrefs settingsStore = new SettingsPrefs(getActivity());
    // The stored id is narrowed to a byte, so values outside -128..127 wrap; for example 300
    // becomes 44.
    byte groupId = (byte) settingsStore.getFuelTypeId();
    FuelGroup group = vc.group(groupId);
    updateType(group);

    // OR-ing in the underline flag keeps the paint flags already set on each link.
    termsOfServiceView.setPaintFlags(termsOfServiceView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    privacyView.setPaintFlags(privacyView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    typeView.setOnClickListener(this);
    termsOfServiceView.setOnClickListener(this);
    privacyView.setOnClickListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Returning to the screen, for example back from the browser, lets each link be opened again.
    mShowTermsOfService = mShowPrivacy = false;
  }

  @Override
  public void onClick(View v) {
    // The submit button is matched by id, while the other three views are matched by identity in
    // the default branch.
    switch (v.getId()) {
      case R.id.start_submit:
        if (!mSubmit) {
          mSubmit = true;
          mCallback.submit();
        }
        break;
      default:
        if (v.equals(typeView)) {
          openChooseTypeDialog(v.getContext());
        } else if (v.equals(termsOfServiceView)) {
          if (!mShowTermsOfService) {
            mShowTermsOfService = true;
            actionView(getString(R.string.terms_of_service_url));
          }
        } else if (v.equals(privacyView)) {
          if (!mShowPrivacy) {
            mShowPrivacy = true;
            actionView(getString(R.string.privacy_url));
          }
        }
        break;
    }
  }

  private void actionView(String uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    // The cast throws ClassCastException unless the host is a BaseActivity.
    BaseActivity activity = (BaseActivity) getActivity();
    activity.handleIntent(intent);
  }

  private void openChooseTypeDialog(Context context) {
    final FuelTypesAdapter adapter = new FuelTypesAdapter(context, true);
    final SettingsController settingsController = new SettingsController(context);
    BaseAlertDialog.newInstance(context)
                   .setTitle(R.string.settings_fuel_type)
                   .setAdapter(adapter, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                       // which is the tapped position in the adapter. The choice is saved through
                       // SettingsController first and then shown in typeView.
                       FuelGroup type = adapter.getItem(which);
                       settingsController.fuelChanged(type);
                       updateType(type);
                     }
                   })
                   .show();
  }

  private void updateType(FuelGroup type) {
    typeView.setFuelGroup(type);
  }
}
