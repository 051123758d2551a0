/*
 * Settings screen built on the android.preference framework, plus static helpers that read and
 * write the same default SharedPreferences under keys taken mostly from string resources.
 * onCreateView loads the preference XML once, wires click listeners that forward to the host
 * activity through OnSettingsChosenCallback, removes entries the app or region does not use, and
 * adds code-built entries for the user account and the app method choice. The static getters let
 * other code query settings such as the app method, tutorial, download and GDPR flags without the
 * fragment being shown. The host must implement the callback, which onAttach checks before any
 * listener can fire.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.Log;

public class SettingsFragment extends BasePreferenceFragment {
	/**
	 * Stored values of the app method list; isSimpleMethod and isAdvancedMethod compare the saved
	 * string against these.
	 */
	protected static final String SIMPLE_METHOD = "simple";
	protected static final String ADVANCED_METHOD = "advanced";

	/**
	 * Implemented by the host activity; each method receives this fragment so the host can act on
	 * it.
	 */
	public static interface OnSettingsChosenCallback {
		public void onProVersionClicked(SettingsFragment fragment);
		
		public void onPolicyClicked(SettingsFragment fragment);
		
		public void onGdprChanged(SettingsFragment fragment, boolean gdprEnabled);

		public void onPhotosClicked(SettingsFragment fragment);
	}

	private OnSettingsChosenCallback settingsCallback;

	/**
	 * Fails fast with a clearer message when the host does not implement the callback, since every
	 * click listener below calls settingsCallback without a null check.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			settingsCallback = (OnSettingsChosenCallback)activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnSettingsChosenCallback");
		}
	}

	protected static String getGdprKey(Context context) {
		return context.getString(R.string.settings_gdpr_key);
	}
	protected static String getAppMethodKey(Context context) {
		return context.getString(R.string.settings_app_method_key);
	}
	protected static String getNotificationCategoryKey(Context context) {
		return context.getString(R.string.settings_notification_category_key);
	}

	protected static String getOtherCategoryKey(Context context) {
		return context.getString(R.string.settings_other_category_key);
	}

	protected static String getPhotosKey(Context context) {
		return context.getString(R.string.settings_photos_key);
	}

	protected static String getPolicyKey(Context context) {
		return context.getString(R.string.settings_policy_key);
	}

	protected static String getProfilerKey(Context context) {
		return context.getString(R.string.settings_profiler_key);
	}
	protected static String getPromotionKey(Context context) {
		return context.getString(R.string.settings_promotion_key);
	}
	private static String getRateKey(Context context) {
		return context.getString(R.string.settings_rate_key);
	}
	protected static String getRootKey(Context context) {
		return context.getString(R.string.settings_root_key);
	}
	protected static String getTutorialKey(Context context) {
		return context.getString(R.string.settings_tutorial_key);
	}
	protected static String getVersionKey(Context context) {
		return context.getString(R.string.settings_version_key);
	}

	/**
	 * Reads with an empty default, so when no method has been saved both this and isSimpleMethod
	 * return false.
	 */
	public static boolean isAdvancedMethod(Context context) {
		return ADVANCED_METHOD.equals(
				PreferenceManager.getDefaultSharedPreferences(context).getString(getAppMethodKey(context), ""));
	}

	/**
	 * These boolean flags default to true when the key has never been written.
	 */
	public static boolean isDownloadEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getDownloadKey(context), true);
	}

	public static boolean isExtraTattoosEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getExtraTattoosKey(context), true);
	}

	public static boolean isGdprEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getGdprKey(context), true);
	}

	public static boolean isSimpleMethod(Context context) {
		return SIMPLE_METHOD.equals(
				PreferenceManager.getDefaultSharedPreferences(context).getString(getAppMethodKey(context), ""));
	}
	public static boolean isPromotionEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getPromotionKey(context), true);
	}
	public static boolean isRateEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getRateKey(context), true);
	}
	public static boolean isTutorialEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getTutorialKey(context), true);
	}
	/**
	 * The setters use commit, which writes to disk synchronously on the calling thread before
	 * returning.
	 */
	public static void setGdprEnabled(Context context, boolean enabled) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(getGdprKey(context), enabled).commit();
	}
	
	public static void setAdvancedMethod(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(getAppMethodKey(context), ADVANCED_METHOD).commit();
	}
	
	public static void setSimpleMethod(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(getAppMethodKey(context), SIMPLE_METHOD).commit();
	}
	
	public static void setTutorialEnabled(Context context, boolean enabled) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(getTutorialKey(context), enabled).commit();
	}

	protected static String getAppCategoryKey(Context context) {
		return context.getString(R.string.settings_app_category_key);
	}

	protected static String getDownloadKey(Context context) {
		return context.getString(R.string.settings_download_key);
	}
	private static String getExtraTattoosKey(Context context) {
		return context.getString(R.string.settings_extratattoos_key);
	}
	/**
	 * Unlike the other keys, the ranking and user account keys are fixed strings and the context
	 * is not used.
	 */
	protected static String getRankingKey(Context context) {
		return "ranking";
	}
	protected static String getUserAccountKey(Context context) {
		return "userAccount";
	}

	/**
	 * Hooks for subclasses: each returns false here, which makes onCreateView remove the matching
	 * preference.
	 */
	protected boolean isPolicyEnabled() {
		return false;
	}

	protected boolean isProfilerEnabled() {
		return false;
	}

	protected boolean isPhotosEnabled() {
		return false;
	}

	/**
	 * Set by onCreateView when user accounts are enabled; stays null otherwise, which makes
	 * updateUserAccountSummary do nothing.
	 */
	protected Preference accountPref;
	protected Preference rankingPref;
	protected ListPreference appMethodListPref;

	/**
	 * Shows the account name from the users content manager, or an empty summary when none is set;
	 * any failure is logged rather than thrown.
	 */
	protected void updateUserAccountSummary() {
		if(accountPref != null) {
			try {
				String accountName = ((TattooLibraryApp) getActivity().getApplication()).getUsersContentManager().getAccountName();
				accountPref.setSummary(accountName == null ? "" : accountName);
			} catch (Throwable t) {
				Log.e("SettingsFragment", "updateUserAccountPrefSummary has failed", t);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The XML is added only when the root preference is missing, so recreating the view does
		// not add a second copy of every entry.
		if(findPreference(getRootKey(getContext())) == null) {
			addPreferencesFromResource(R.xml.preferences);
		}

		// Requires the version preference to exist in the loaded XML; updateVersionPreference
		// dereferences it without a null check.
		updateVersionPreference();

		Preference policyPref = findPreference(getPolicyKey(getActivity()));
		if(policyPref != null) {
			policyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					settingsCallback.onPolicyClicked(SettingsFragment.this);
					return true;
				}
			});

			// When the policy entry is hidden it is removed from the other category, which must
			// exist or findPreference returns null and the call throws.
			if(!isPolicyEnabled()) {
				PreferenceCategory otherCategoryPref = (PreferenceCategory) findPreference(getOtherCategoryKey(getActivity()));
				otherCategoryPref.removePreference(policyPref);
			}
		}

		final CheckBoxPreference gdprPref = (CheckBoxPreference)findPreference(getGdprKey(getActivity()));
		if(gdprPref != null) {
			// The checkbox state comes from AppLibraryActivity's personalized-ads consent, not
			// from the stored GDPR key, each time the view is created.
			gdprPref.setChecked(AppLibraryActivity.isPersonalizedAdsAccepted(getActivity()));
			gdprPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Reports the value read back from preferences through isGdprEnabled rather
					// than from the checkbox object.
					settingsCallback.onGdprChanged(SettingsFragment.this, isGdprEnabled(getActivity()));
					return true;
				}
			});

			// Where AppLibraryActivity says GDPR is not required the entry is removed entirely.
			if(!AppLibraryActivity.isGDPRRequired(getActivity())) {
				PreferenceCategory otherCategoryPref = (PreferenceCategory) findPreference(getOtherCategoryKey(getActivity()));
				otherCategoryPref.removePreference(gdprPref);
			}
		}

		Preference profilerPref = findPreference(getProfilerKey(getActivity()));
		// The profiler entry gets no listener here; it is only removed unless a subclass enables
		// it.
		if(profilerPref != null && !isProfilerEnabled()) {
			PreferenceCategory otherCategoryPref = (PreferenceCategory) findPreference(getOtherCategoryKey(getActivity()));
			otherCategoryPref.removePreference(profilerPref);
		}

		Preference photosPref = findPreference(getPhotosKey(getActivity()));
		if(photosPref != null) {
			photosPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					settingsCallback.onPhotosClicked(SettingsFragment.this);
					return true;
				}
			});

			if(!isPhotosEnabled()) {
				PreferenceCategory otherCategoryPref = (PreferenceCategory) findPreference(getOtherCategoryKey(getActivity()));
				otherCategoryPref.removePreference(photosPref);
			}
		}

		TattooLibraryApp app = (TattooLibraryApp)getActivity().getApplication();
		// Reuses an account entry already in the hierarchy and builds one otherwise; the summary
		// is refreshed either way.
		if(app.isUserAccountEnabled()) {
			accountPref = findPreference(getUserAccountKey(getContext()));
			if(accountPref == null) {
				accountPref = createUserAccountPreference();
			}
			updateUserAccountSummary();
		}

		// The app method list is built in code only when the app offers the choice and no entry
		// with that key exists, so repeated view creation adds it once.
		if(app.isAppMethodChoiceEnabled() && findPreference(getAppMethodKey(getContext())) == null) {
			final ListPreference appMethodPref = new ListPreference(getContext());
			appMethodPref.setKey(getAppMethodKey(getContext()));
			appMethodPref.setTitle(R.string.settings_app_method);
			appMethodPref.setEntries(R.array.settings_app_method_labels_array);
			appMethodPref.setEntryValues(R.array.settings_app_method_values_array);
			// Defaults to the first value of the values array; the default is applied once the
			// preference is attached and nothing is stored yet.
			appMethodPref.setDefaultValue(appMethodPref.getEntryValues()[0]);

			appMethodPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Sets the value here so getEntry returns the new label for the summary;
					// returning true also lets the framework persist it.
					appMethodPref.setValue((String)newValue);
					appMethodPref.setSummary(appMethodPref.getEntry());
					return true;
				}
			});

			((PreferenceCategory)findPreference(getAppCategoryKey(getActivity()))).addPreference(appMethodPref);

			// Summary is set after adding, when the initial or stored value has been loaded, so
			// the current label shows at once.
			appMethodPref.setSummary(appMethodPref.getEntry());
		}

		return view;
	}

	/**
	 * Builds the account entry, gives it order 0 and adds it to the app category; clicking asks
	 * MainActivity to choose an account and stores the result.
	 */
	protected Preference createUserAccountPreference() {
		PreferenceCategory category = (PreferenceCategory)findPreference(getAppCategoryKey(getActivity()));
		Preference pref = new Preference(getActivity());
		pref.setKey(getUserAccountKey(getContext()));
		pref.setTitle(R.string.users_content_account_pref_title);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				((MainActivity)getActivity()).chooseUserAccount(new MainActivity.AccountCallback() {
					@Override
					public void onFailure() {

					}

					@Override
					public void onSuccess(String account) {
						// Stores the chosen account before refreshing so the summary reads the new
						// name; failures are logged and not thrown.
						try {
							((TattooLibraryApp) getActivity().getApplication()).getUsersContentManager().setAccountName(account);
							updateUserAccountSummary();
						} catch (Throwable t) {
							Log.e("SettingsFragment", "updateUserAccountPrefSummary has failed", t);
						}
					}
				});
				return true;
			}
		});

		// When called from onCreateView, accountPref is not yet assigned here, so this call does
		// nothing and the caller's later call fills the summary.
		updateUserAccountSummary();

		pref.setOrder(0);
		category.addPreference(pref);

		return pref;
	}

	/**
	 * Same pattern as the account entry: a plain entry with order 0 in the app category whose
	 * click opens the ranking in MainActivity.
	 */
	protected Preference createRankingPreference() {
		PreferenceCategory category = (PreferenceCategory)findPreference(getAppCategoryKey(getActivity()));
		Preference pref = new Preference(getActivity());
		pref.setKey(getRankingKey(getContext()));
		pref.setTitle("Ranking");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				((MainActivity)getActivity()).showRanking();
				return true;
			}
		});

		pref.setOrder(0);
		category.addPreference(pref);

		return pref;
	}

	public void updateVersionPreference() {
		Preference versionPref = findPreference(getVersionKey(getActivity()));

		// isPro is read once, so the title, summary and click behaviour reflect the version at the
		// time of this call; calling again refreshes them.
		final boolean isPro = Consts.isProVersion(getActivity());
		versionPref.setTitle(isPro ? R.string.settings_app_version_pro : R.string.settings_app_version_free);
		versionPref.setSummary(isPro ? R.string.main_pro_info : R.string.settings_app_version_free_summary);

		// in the free version a click on the version notifies the callback
		versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (!isPro) {
					settingsCallback.onProVersionClicked(SettingsFragment.this);
				}
				return true;
			}
		});
	}
}
