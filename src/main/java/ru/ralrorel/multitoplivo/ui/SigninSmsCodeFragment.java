/*
 * Collects an SMS confirmation code and a user name for the phone number passed in the arguments,
 * posts them to the API on a background task, and reports success to the host activity through
 * SmsCodeListener. The phone and an optional prefilled code are put into the arguments by
 * newInstance. They are read back in onActivityCreated, which runs after onViewCreated has bound
 * the edit fields, so setSmsCode can write into codeView. The send button is disabled while a
 * request is in flight. It is enabled again when validation fails, when the request fails, or when
 * the fragment resumes.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;

import ru.ralrorel.api.Api;
import ru.ralrorel.error.NetworkException;
import ru.ralrorel.error.ResultWithErrorException;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.MyAsyncTask;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.utils.UxUtils;
import ru.ralrorel.utils.ObjectHolder;

public class SigninSmsCodeFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Argument keys written by newInstance and read back in onActivityCreated.
	 */
	private static final String EXTRA_PHONE = "extra_phone";
	private static final String EXTRA_CODE = "extra_code";

	public static SigninSmsCodeFragment newInstance(final String phone) {
		return newInstance(phone, null);
	}

	public static SigninSmsCodeFragment newInstance(final String phone, final String code) {
		final SigninSmsCodeFragment fragment = new SigninSmsCodeFragment();
		final Bundle args = new Bundle();
		args.putString(EXTRA_PHONE, phone);
		// A null code is not stored, so containsKey later stays false and the code field is left
		// as the layout defines it.
		if (code != null) {
			args.putString(EXTRA_CODE, code);
		}
		fragment.setArguments(args);
		return fragment;
	}

	private EditText codeView;
	private EditText nameView;
	private View sendView;

	private SmsCodeListener mCallback;
	private String phone;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement SmsCodeListener, otherwise this cast throws
		// ClassCastException at attach time.
		mCallback = (SmsCodeListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_signin_sms_code, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		codeView = (EditText) view.findViewById(R.id.signin_code);
		nameView = (EditText) view.findViewById(R.id.signin_name);
		sendView = view.findViewById(R.id.signin_send_sms_code);
		sendView.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			phone = args.getString(EXTRA_PHONE);
			if (args.containsKey(EXTRA_CODE)) {
				final String code = args.getString(EXTRA_CODE);
				// setSmsCode needs codeView, which onViewCreated has already assigned by this
				// point.
				setSmsCode(code);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resuming always re-enables sending, so a press that was blocked can be retried after the
		// user returns.
		sendView.setEnabled(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signin_send_sms_code:
			// Disabled first to block a double submit; the validation-failure branch and the
			// request-failure branch both turn it back on.
			sendView.setEnabled(false);
			final String smsCode = codeView.getText().toString();
			final String name = nameView.getText().toString();
			// The name is validated only if the code is non-empty, so at most one error toast
			// appears per press.
			if (checkInput(smsCode, R.string.error_sms_code) && checkInput(name, R.string.error_name)) {
				new MyAsyncTask<String, Void>() {
					@Override
					protected Integer doInBackground(String... params) {
						// If the fragment has already been detached, the task reports failure
						// without calling the API.
						if (getActivity() == null) {
							return TASK_ERROR;
						}
						// Output holders filled by postSmsCode; their contents are never read
						// here, and only whether the call throws decides the result.
						ObjectHolder<Integer> code = new ObjectHolder<Integer>(null);
						ObjectHolder<JSONObject> obj = new ObjectHolder<JSONObject>(null);
						Api api = ApiFactory.getInstance();
						try {
							api.postSmsCode(phone, smsCode, name, code, obj);
							return TASK_OK;
						} catch (NetworkException e) {
							if (DEBUG) {
								e.printStackTrace();
							}
						} catch (ResultWithErrorException e) {
							if (DEBUG) {
								e.printStackTrace();
							}
						}
						// On error
						return TASK_ERROR;
					}

					@Override
					protected void onPostExecute(final Integer result) {
						super.onPostExecute(result);
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// result is unboxed here; TASK_OK hands off to the activity,
									// and TASK_ERROR restores the button and shows a toast.
									switch (result) {
									case TASK_OK:
										// Success;
										mCallback.onSigninSuccess();
										break;

									case TASK_ERROR:
										// Fail.
										sendView.setEnabled(true);
										UxUtils.showToast(getActivity(), R.string.msg_sign_in_failed_general);
										break;
									}
								}
							});
						}
					}
				}.execute();
			} else {
				sendView.setEnabled(true);
			}
			break;
		}
	}

	/**
	 * Only a zero length fails, so a value made of spaces passes; getText().toString() never
	 * returns null.
	 */
	private boolean checkInput(final String value, final int errorMsgResId) {
		if (value.length() == 0) {
			UxUtils.showToast(getActivity(), errorMsgResId);
			return false;
		}
		return true;
	}

	/**
	 * codeView is null until onViewCreated has run, so callers must wait for the view to exist.
	 */
	public void setSmsCode(String code) {
		codeView.setText(code);
	}

	public interface SmsCodeListener {
		void onSigninSuccess();
	}

}
