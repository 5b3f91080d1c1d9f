/*
 * Runs a first-launch consent flow in a full-screen dialog with two stages: an agreement page with
 * linked documents, then a permission list page. Both stages are built from one inflated layout
 * through resource lookups by name. tryShowAuthorityDialog picks the starting stage from flags
 * passed in by the caller, and showAuthorityDialog wires the buttons. Confirm moves from the
 * agreement stage to the permission stage and then hands control back through finishAuthorityFlow,
 * while refuse raises a tips overlay whose confirm button ends the process. Each completed step is
 * stored as a boolean in the AuthorityConfig preferences file.
 */
package com.evrivel.ue4;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AuthorityHelper {

	/**
	 * Dialog created by the most recent showAuthorityDialog call; toggleAuthorityDialog shows or
	 * hides it and does nothing while it is still null.
	 */
	private Dialog AuthDialog;
	private SplashActivity ParentActivity;
	/**
	 * Current stage: false shows the agreement text and true shows the permission list; it also
	 * selects the tips text and the exit code used on refusal.
	 */
	private boolean bIsRequirePermissionState = false;
	/**
	 * Package name used by every getIdentifier lookup; it is assigned only in showAuthorityDialog
	 * (when it builds the dialog) and in showPermissionTipsDialog, so the lookup helpers must not
	 * run before one of those.
	 */
	private String PkgName;
	/**
	 * When true the stage indicator row is hidden; tryShowAuthorityDialog sets it before the
	 * dialog is built.
	 */
	private boolean bIsOversea = false;
	/**
	 * Set once any document link is tapped and reset only when the dialog is rebuilt; while it is
	 * true the back key hides the web layer.
	 */
	private boolean bIsShowWebView = false;
	/**
	 * When false, showAuthorityDialog still creates and stores a non-cancelable dialog but neither
	 * fills nor shows it.
	 */
	private boolean ShowAuthDialog = false;

	/**
	 * Dialog variant that applies the MyDialogWindowAnim window animation style after showing; the
	 * style is looked up by name, so PkgName must already be set when show is called.
	 */
	public class AnimDialog extends Dialog {
		public AnimDialog(Context context) {
			super(context);
		}

		@Override
		public void show() {
			super.show();
			Window window = this.getWindow();
			if (window != null) {
				window.setWindowAnimations(getStyleId("MyDialogWindowAnim"));
			}
		}

	}

	public AuthorityHelper(SplashActivity activity, boolean needShowAuthDialog) {
		ParentActivity = activity;
		ShowAuthDialog = needShowAuthDialog;
	}

	/**
	 * Maps a resource name and type to its id within PkgName; like the other lookups, it yields 0
	 * when no such resource exists.
	 */
	private int getDrawableId(String name) {
		return ParentActivity.getResources().getIdentifier(name, "drawable", PkgName);
	}

	private int getId(String name) {
		return ParentActivity.getResources().getIdentifier(name, "id", PkgName);
	}

	/**
	 * Resolves the name to an id and then to text; a name that is not found gives id 0, for which
	 * getString throws Resources.NotFoundException.
	 */
	private String getString(String name) {
		return ParentActivity.getResources().getString(getStringId(name));
	}

	private int getStringId(String name) {
		return ParentActivity.getResources().getIdentifier(name, "string", PkgName);
	}

	private int getStyleId(String name) {
		return ParentActivity.getResources().getIdentifier(name, "style", PkgName);
	}

	/**
	 * Sets up the in-dialog web viewer and turns four character ranges of the agreement_content2
	 * text into tappable links, each of which opens a document inside webLayout. The dialog's
	 * content view must already be set, because every view is found by id.
	 */
	private void initAgreement(final Dialog dialog, final FrameLayout webLayout) {
		final ProgressBar webProgress = dialog.findViewById(getId("web_progress"));
		final WebView webView = dialog.findViewById(getId("web_view"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		//允许webview对文件的操作
		webView.getSettings().setAllowFileAccess(true);
		// Keeps the page hidden behind the progress bar until loading finishes, so a half-drawn
		// page is never on screen.
		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				webProgress.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			}
		};
		webView.setWebViewClient(webViewClient);
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
		stringBuilder.append(ParentActivity.getString(getStringId("agreement_content2")));
		// Each span covers a half-open character range of the localized text. The four ranges
		// [4,13), [14,33), [34,42) and [43,52) need a string of at least 52 characters, or setSpan
		// throws IndexOutOfBoundsException, and they must be moved whenever the text changes.
		stringBuilder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				// Opens the web layer with the progress bar showing; the WebView stays invisible
				// until onPageFinished swaps them.
				bIsShowWebView = true;
				webProgress.setVisibility(View.VISIBLE);
				webLayout.setVisibility(View.VISIBLE);
				webView.setVisibility(View.INVISIBLE);
				webView.loadUrl("https://agreement.example/other_contract.shtml");
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(Color.parseColor("#d1906d"));
				ds.setUnderlineText(true);
			}
		}, 4, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		stringBuilder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				bIsShowWebView = true;
				webProgress.setVisibility(View.VISIBLE);
				webLayout.setVisibility(View.VISIBLE);
				webView.setVisibility(View.INVISIBLE);
				webView.loadUrl("https://rules.example/rule/202411130001");
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(Color.parseColor("#d1906d"));
				ds.setUnderlineText(true);
			}
		}, 14, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		stringBuilder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				bIsShowWebView = true;
				webProgress.setVisibility(View.VISIBLE);
				webLayout.setVisibility(View.VISIBLE);
				webView.setVisibility(View.INVISIBLE);
				webView.loadUrl("https://agreement.example/other_children_privacy.shtml");
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(Color.parseColor("#d1906d"));
				ds.setUnderlineText(true);
			}
		}, 34, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		stringBuilder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				bIsShowWebView = true;
				webProgress.setVisibility(View.VISIBLE);
				webLayout.setVisibility(View.VISIBLE);
				webView.setVisibility(View.INVISIBLE);
				webView.loadUrl("https://rules.example/rule/202411110002");
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(Color.parseColor("#d1906d"));
				ds.setUnderlineText(true);
			}
		}, 43, 52, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView agreementContentTv1 = dialog.findViewById(getId("agreement_content1"));
		agreementContentTv1.setText(stringBuilder);
		// LinkMovementMethod is what routes taps on the text to the ClickableSpan callbacks;
		// without it the spans would only be colored.
		agreementContentTv1.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Fills five permission rows from three parallel arrays, where index i gives the row
	 * container, its icon and its label. Any entry added, removed or reordered must change all
	 * three arrays together, and each row must contain child views with the ids icon and name.
	 */
	private void initPermission(final Dialog dialog) {
		int[] layouts = new int[]{
				getId("permission_location"),
				getId("permission_phone"),
				getId("permission_storage"),
				getId("permission_calendar"),
				getId("permission_mic")};
		int[] icons = new int[]{
				getDrawableId("img_location"),
				getDrawableId("img_phone"),
				getDrawableId("img_save"),
				getDrawableId("img_calendar"),
				getDrawableId("img_mic")};
		int[] labels = new int[]{
				getStringId("permission_location"),
				getStringId("permission_phone"),
				getStringId("permission_storage"),
				getStringId("permission_calendar"),
				getStringId("permission_mic")};
		for (int i = 0; i < layouts.length; i++) {
			ViewGroup layout = dialog.findViewById(layouts[i]);
			ImageView iv = layout.findViewById(getId("icon"));
			iv.setImageResource(icons[i]);
			TextView tv = layout.findViewById(getId("name"));
			tv.setText(labels[i]);
		}
	}

	/**
	 * Records that the agreement was accepted; apply updates memory at once and writes to disk in
	 * the background, so a failed write is never reported here.
	 */
	public void finishAgreement(){
		SharedPreferences accountConfig = ParentActivity.
				getSharedPreferences("AuthorityConfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = accountConfig.edit();
		edit.putBoolean("agree_agreement", true);
		edit.apply();
	}
	/**
	 * Records that the permission stage was confirmed, in the same preferences file as the
	 * agreement flag.
	 */
	public void finishPermission(){
		SharedPreferences accountConfig = ParentActivity.
				getSharedPreferences("AuthorityConfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = accountConfig.edit();
		edit.putBoolean("got_permission", true);
		edit.apply();
	}
	public void finishPermissionTips(){
		SharedPreferences accountConfig = ParentActivity.
				getSharedPreferences("AuthorityConfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = accountConfig.edit();
		edit.putBoolean("permission_tips", true);
		edit.apply();
	}

	/**
	 * Builds the consent dialog for the stage held in bIsRequirePermissionState and attaches every
	 * listener; the tips and web layers live in the same layout and are toggled by visibility.
	 */
	public void showAuthorityDialog(){
		// Without a live activity there is nowhere to show the dialog, so the process exits with
		// code 9999.
		if(ParentActivity == null || ParentActivity.isFinishing()){
			System.exit(9999);
			return;
		}
		final Dialog dialog = new Dialog(ParentActivity);
		dialog.setCancelable(false);
		AuthDialog = dialog;
		if(ShowAuthDialog){
			bIsShowWebView = false;
			// PkgName must be set before any of the lookups by name below.
			PkgName = ParentActivity.getPackageName();
			int layoutId = ParentActivity.getResources().getIdentifier("dialog_authority", "layout", PkgName);
			View v = View.inflate(ParentActivity, layoutId, null);
			// requestWindowFeature has to come before setContentView; the platform throws if the
			// order is reversed.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(v);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			// Size and flags are applied after show, to the window that is now attached, giving a
			// full-screen transparent backdrop for the layout.
			Window window = dialog.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			final LinearLayout mainLayout = dialog.findViewById(getId("main_layout"));
			final LinearLayout indicatorLayout = dialog.findViewById(getId("indicator_layout"));
			final FrameLayout tipsLayout = dialog.findViewById(getId("tips_layout"));
			final FrameLayout webLayout = dialog.findViewById(getId("web_layout"));
			final TextView agreementContentTv = dialog.findViewById(getId("agreement_content"));
			final TextView agreementContentTv1 = dialog.findViewById(getId("agreement_content1"));
			final TextView permissionContentTv = dialog.findViewById(getId("permission_content"));
			final ViewGroup permissionGroup = dialog.findViewById(getId("permission_list"));
			final TextView refuseButton = dialog.findViewById(getId("refuse_button"));
			final TextView confirmButton = dialog.findViewById(getId("confirm_button"));
			final TextView tipsRefuseButton = dialog.findViewById(getId("tips_refuse_btn"));
			final TextView tipsConfirmButton = dialog.findViewById(getId("tips_confirm_btn"));
			final ImageButton webBackBtn = dialog.findViewById(getId("web_back"));
			final TextView agreementTitleTv = dialog.findViewById(getId("agreement_title"));
			final TextView tipsContentTv = dialog.findViewById(getId("tips_content"));
			final ImageView indicatorIcon1 = dialog.findViewById(getId("indicator_icon1"));
			final ImageView indicatorIcon2 = dialog.findViewById(getId("indicator_icon2"));
			if (bIsOversea) {
				indicatorLayout.setVisibility(View.GONE);
			}
			// Back is always consumed, so the back key can never close the dialog; once a document
			// link has been opened it also hides the web layer.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (bIsShowWebView) {
							webLayout.setVisibility(View.GONE);
						}
						return true;
					}
					return false;
				}
			});
			// Both pages are prepared up front, and the stage only decides which of them is
			// visible.
			initAgreement(dialog, webLayout);
			initPermission(dialog);
			// Starting directly in the permission stage repeats the switch made by the first
			// confirm tap, so the two blocks must stay in step.
			if (bIsRequirePermissionState) {
				agreementContentTv.setVisibility(View.GONE);
				agreementContentTv1.setVisibility(View.GONE);
				permissionContentTv.setVisibility(View.VISIBLE);
				permissionGroup.setVisibility(View.VISIBLE);
				agreementTitleTv.setText(getStringId("permission_title"));
				tipsContentTv.setText(getString("tips_content2") + "\n" + getString("tips_content3"));
				indicatorIcon1.setImageResource(getDrawableId("img_spot2"));
				indicatorIcon2.setImageResource(getDrawableId("img_spot1"));
			} else {
				tipsContentTv.setText(getString("tips_content") + "\n" + getString("tips_content3"));
			}
			// 用户点击拒绝按钮
			refuseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Refusing never closes the dialog directly; it only raises the tips overlay,
					// where the user can go back or quit.
					tipsLayout.setVisibility(View.VISIBLE);
				}
			});
			// 用户点击确定按钮
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A tap in the agreement stage saves the agreement flag and switches the same
					// views to the permission stage, swapping the two indicator dots. A tap in the
					// permission stage saves that flag and ends the flow in the activity; the
					// dialog is not dismissed here.
					if(!bIsRequirePermissionState) {
						finishAgreement();
						bIsRequirePermissionState = true;
						agreementContentTv.setVisibility(View.GONE);
						agreementContentTv1.setVisibility(View.GONE);
						permissionContentTv.setVisibility(View.VISIBLE);
						permissionGroup.setVisibility(View.VISIBLE);
						agreementTitleTv.setText(getStringId("permission_title"));
						tipsContentTv.setText(getString("tips_content2") + "\n" + getString("tips_content3"));
						indicatorIcon1.setImageResource(getDrawableId("img_spot2"));
						indicatorIcon2.setImageResource(getDrawableId("img_spot1"));
					}else{
						finishPermission();
						if(ParentActivity != null) {
							ParentActivity.finishAuthorityFlow();
						}
					}
				}
			});
			// 用户点击返回继续按钮
			tipsRefuseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					tipsLayout.setVisibility(View.GONE);
				}
			});
			// 用户点击不同意并退出游戏
			tipsConfirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Quitting ends the process with 9998 in the permission stage and 9997 in the
					// agreement stage, so the exit code shows which stage was refused.
					if(bIsRequirePermissionState)
						System.exit(9998);
					else
						System.exit(9997);
				}
			});
			// 用户点击web返回按钮
			webBackBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					webLayout.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Shows a dialog that the back key cannot close, letting the user either continue into the
	 * game or open this app's system settings page. It returns silently when the activity is
	 * missing or finishing.
	 */
	public void showPermissionTipsDialog(){
		if(ParentActivity == null || ParentActivity.isFinishing()){
			return;
		}
		// The tips flag is stored as soon as the dialog is about to appear, before the user picks
		// either button.
		finishPermissionTips();
		PkgName = ParentActivity.getPackageName();
		final Dialog dialog = new Dialog(ParentActivity);
		dialog.setCancelable(false);
		int layoutId = ParentActivity.getResources().getIdentifier("dialog_no_permission_tips", "layout", PkgName);
		View v = View.inflate(ParentActivity, layoutId, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(v);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
		dialog.show();
		Window window = dialog.getWindow();
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		TextView cancelButton = dialog.findViewById(getId("cancel_button"));
		TextView settingButton = dialog.findViewById(getId("setting_button"));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				if(ParentActivity != null){
					ParentActivity.forceStartGameActivity();
				}
			}
		});
		settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the app details screen for PkgName; request code 1 comes back to the
				// parent activity's onActivityResult, and this dialog stays open underneath.
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", PkgName, null);
				intent.setData(uri);
				ParentActivity.startActivityForResult(intent, 1);
			}
		});
	}

	/**
	 * Hides or re-shows the last consent dialog; before showAuthorityDialog has run it does
	 * nothing.
	 */
	public void toggleAuthorityDialog(boolean show){
		if(AuthDialog != null){
			if(show)
				AuthDialog.show();
			else
				AuthDialog.dismiss();
		}
	}

	/**
	 * Chooses the starting point from the flags passed in. Agreement and permission both true skip
	 * the dialog and finish the flow at once, agreement true with permission false opens the
	 * permission stage, and agreement false opens the agreement stage whatever gotPermission is.
	 */
	public void tryShowAuthorityDialog(boolean agreeAgreement, boolean gotPermission, boolean isOversea){
		bIsOversea = isOversea;
		if(agreeAgreement){
			if(gotPermission){
				ParentActivity.finishAuthorityFlow();
			}else{
				bIsRequirePermissionState = true;
				showAuthorityDialog();
			}
		}else{
			bIsRequirePermissionState = false;
			showAuthorityDialog();
		}
	}

}
