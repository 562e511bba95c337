package com.galrirex.ibigdan.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.galrirex.ibigdan.Constants;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.GCMHelper;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.activity.LicensesActivity;
import com.galrirex.ibigdan.activity.OAuthActivity;
import com.galrirex.ibigdan.activity.SupportActivity;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.api.XMLRPCMethodCallback;
import com.galrirex.ibigdan.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.HashMap;

public class SettingsFragment extends SherlockFragment implements
		XMLRPCMethodCallback {

	View mainView;
	Button btnLogout;
	Button btnLogin;
	ImageView userpic;
	TextView login;
	String userName;
	RelativeLayout layout;
	CompoundButton checkPush;
	Boolean isAuth = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.settings_fragment, null);
		userpic = (ImageView) mainView.findViewById(R.id.imgAvatarSettings);
		login = (TextView) mainView.findViewById(R.id.txtNameSettings);
		layout = (RelativeLayout) mainView
				.findViewById(R.id.loginLayoutSettings);
		btnLogout = (Button) mainView.findViewById(R.id.btnLogoutSettings);
		btnLogin = (Button) mainView.findViewById(R.id.btnLoginSettings);
		checkPush = (CompoundButton) mainView.findViewById(R.id.push_switch);
		// The switch starts from the saved preference, false if never set. The listener is
		// attached after setChecked, so this initial state sends no request.
		SharedPreferences sp = getActivity().getSharedPreferences(Constants.LJ_JOURNAL, Context.MODE_PRIVATE);
		checkPush.setChecked(sp.getBoolean("pushNotification", false));
		checkPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor ed = getActivity().getSharedPreferences(Constants.LJ_JOURNAL, Context.MODE_PRIVATE).edit();
				ed.putBoolean("pushNotification", isChecked);
				ed.commit();
				// The preference is saved even when logged out. Registration then waits for the
				// login response, which registers if the preference is set. The switch stays
				// disabled until the request's callback re-enables it; a callback that puts the
				// switch back meanwhile sends no request.
				if (DataManager.accessToken!=null && checkPush.isEnabled()) {
					checkPush.setEnabled(false);
					if (isChecked) {
						GCMHelper.getInstance(DataManager.context).register(callbackPushReg);
					} else {
						DataManager.unregPush(callbackPushUnreg);
					}
				}
			}
		});
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Push is unregistered before DataManager.logout, then the view returns to the
				// logged-out state. The stored push preference is kept, so the next login
				// registers again if it is on.
				isAuth = false;
				DataManager.unregPush(callbackPushUnreg);
				DataManager.logout();
				userpic.setImageResource(R.drawable.avatar);
				login.setText("");
				layout.setVisibility(View.INVISIBLE);
				btnLogin.setVisibility(View.VISIBLE);
			}
		});
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent oAuth = new Intent(getActivity(), OAuthActivity.class);
				// Request code 0 is the only one onActivityResult handles.
				startActivityForResult(oAuth, 0);
			};
		});
		
		Button imgDlt = (Button) mainView.findViewById(R.id.btnDltImgSettings);
		imgDlt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears both the memory cache and the disc cache of the shared ImageLoader.
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance().clearDiscCache();
			}
		});
		
		TextView about = (TextView) mainView.findViewById(R.id.tvAboutSettings);
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands a message prefilled with a support address and subject to whichever app
				// handles ACTION_SEND for this type.
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
			    i.setType("plain/text");
			    i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@reader.example" });
			    i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Support");
			    startActivity(i);
			    
			}
		});
		
		TextView copyrights = (TextView) mainView.findViewById(R.id.tvCopyRightsSettings);
		copyrights.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent support = new Intent(getActivity(), SupportActivity.class);
				support.putExtra("info", getString(R.string.copyrights));
				support.putExtra("title", getString(R.string.copyright_settings));
				startActivity(support);
			}
		});
		
		TextView policy = (TextView) mainView.findViewById(R.id.tvPolicySettings);
		policy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent support = new Intent(getActivity(), SupportActivity.class);
				support.putExtra("info", getString(R.string.privacy));
				support.putExtra("title", getString(R.string.policy_settings));
				startActivity(support);
			}
		});
		
		TextView licenses = (TextView) mainView.findViewById(R.id.tvLicensesSettings);
		licenses.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent licenses = new Intent(getActivity(), LicensesActivity.class);
				licenses.putExtra("title", getString(R.string.licenses_settings));
				startActivity(licenses);
			}
		});
		
		if (DataManager.accessToken != null)
			getUserData();
		return mainView;
	}

	/**
	 * A 40 by 40 animated spinner sits on the login button while login runs. If it cannot be
	 * loaded, the IOException is only logged and login still proceeds. The userpic response,
	 * onResume with a known name, or onErrorReceived removes it.
	 */
	private void getUserData() {
		try {
			AnimationDrawable spin = DefaultTheme.getInstance().getSpinner(getActivity());
			spin.setBounds(0, 0, 40, 40);
			btnLogin.setCompoundDrawables(spin, null, null, null);
			((AnimationDrawable) btnLogin.getCompoundDrawables()[0]).start();
		} catch (IOException e) {
			Utils.log(e.getMessage());
		}
		DataManager.login(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fills the header from values DataManager already holds; both strings are compared with
		// the empty string, so they must be non-null whenever a token exists.
		if (DataManager.accessToken != null) {
			if (!DataManager.userPic.equals(""))
				ImageLoader.getInstance().displayImage(DataManager.userPic, userpic, true);
			if (!DataManager.userName.equals("")) {
				login.setText(DataManager.userName);
				btnLogin.setVisibility(View.INVISIBLE);
				btnLogin.setCompoundDrawables(null, null, null, null);
				layout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK from the login screen shows an error toast.
		switch (requestCode) {
		case (0): {
			if (resultCode == Activity.RESULT_OK)
				getUserData();
			else if (resultCode != Activity.RESULT_OK) {
				Utils.showToast(getString(R.string.error_data_recieve));
			}
			break;
		}
		}
	}

	@Override
	public void onResponseReceived(Object response, String method) {
		// Responses are told apart by method name. The login response chains the userpic request,
		// and it honours the push preference the switch stored while logged out.
		if (method.equals(DataManager.LOGIN_REQUEST)) {
			userName = Utils.toStr(response);
			if (userName != null)
				login.setText(userName);
			DataManager.getUserpic(this);
			SharedPreferences sp = DataManager.context.getSharedPreferences(Constants.LJ_JOURNAL, Context.MODE_PRIVATE);
			if (sp.getBoolean("pushNotification", false)) {
				checkPush.setEnabled(false);
				GCMHelper.getInstance(DataManager.context).register(callbackPushReg);
			}
		}
		if (method.equals(DataManager.GET_USERPICS_REQUEST)) {
			String picUrl = Utils.toStr(response);
			// An empty URL keeps the current picture; in both cases the login button and its
			// spinner give way to the user layout.
			if (!picUrl.equals(""))
				ImageLoader.getInstance().displayImage(picUrl, userpic, true);
			btnLogin.setVisibility(View.INVISIBLE);
			btnLogin.setCompoundDrawables(null, null, null, null);
			layout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResponseReceived(Object response) {
	}

	@Override
	public void onErrorReceived(Object error, String method) {
		// A failed login or userpic request removes the spinner but leaves the login button
		// visible, so the user can try again.
		Utils.log(error.toString());
		Utils.showToast(DataManager.context.getString(R.string.error_data_recieve));
		btnLogin.setCompoundDrawables(null, null, null, null);
	}
	
	/**
	 * On error the switch is reverted to off. That fires the change listener again, which stores
	 * false; the switch is still disabled, so no request is sent.
	 */
	XMLRPCMethodCallback callbackPushReg = new XMLRPCMethodCallback() {
		@Override
		public void onResponseReceived(Object response, String method) {
			// The response's status entry is only logged; any successful answer re-enables the
			// switch.
			Utils.log("mSTATUS 2 - "+ Utils.toStr(((HashMap<?,?>)response).get("status")));
			checkPush.setEnabled(true);
		}
		
		@Override
		public void onResponseReceived(Object response) {
			checkPush.setEnabled(true);
		}
		
		@Override
		public void onErrorReceived(Object error, String method) {
			checkPush.setChecked(false);
			checkPush.setEnabled(true);
		}
	};
	
	/**
	 * On error the switch is reverted to on when it sent the request (it is disabled until the
	 * answer). That fires the change listener again, which stores true; no request is sent. The
	 * request sent at logout leaves the switch as the user set it.
	 */
	XMLRPCMethodCallback callbackPushUnreg = new XMLRPCMethodCallback() {
		@Override
		public void onResponseReceived(Object response, String method) {
			Utils.log("mSTATUS 2 - "+ Utils.toStr(((HashMap<?,?>)response).get("status")));
			checkPush.setEnabled(true);
		}
		
		@Override
		public void onResponseReceived(Object response) {
			checkPush.setEnabled(true);
		}
		
		@Override
		public void onErrorReceived(Object error, String method) {
			if (!checkPush.isEnabled())
				checkPush.setChecked(true);
			checkPush.setEnabled(true);
		}
	};
}
