/*
 * Runs the privacy consent screen that gates entry to the app. onCreate takes one of three paths:
 * a security-unavailable page with an exit button when started with that action, a direct openApp
 * when no consent is needed, or a posted ConsentRunnable that drives the dialogs. Agreeing signs a
 * fresh nonce, saves the record under the consent lock and opens the configured activity. Refusing
 * withdraws stored consent, then either offers basic mode or exits. Every visible string comes
 * from the config map with a built-in fallback, and showPrivacyPolicyAgreement sets dialog and
 * status before agree or openPrivacyPolicy use them.
 */
package com.telnemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.SecureRandom;

/** 隐私政策同意页；也显示安全环境不可用页面（E1002）。 */
public class PrivacyAct extends Activity {
    public static final String ACTION_SECURITY_UNAVAILABLE = "com.yunlian.jiagu.action.SECURITY_UNAVAILABLE";
    /**
     * Bound to the main looper, so posted steps run on the UI thread after the current callback
     * returns.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the dialog builders; agree dismisses it, so agree must not run before
     * showPrivacyPolicyAgreement has built the dialog.
     */
    public AlertDialog dialog;
    /**
     * Line inside the policy dialog where failures are shown; null until that dialog is built.
     */
    public TextView status;
    public WebView policyPage;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ACTION_SECURITY_UNAVAILABLE.equals(getIntent().getAction())) {
            final LinearLayout page = column(this);
            page.addView(label(this, text("security_unavailable", "安全环境不可用，应用无法继续运行。")));
            final Button exit = new Button(this);
            exit.setText(text("exit", "退出"));
            exit.setOnClickListener(v -> new ExitTask().run());
            page.addView(exit);
            setContentView(page);
        } else if (!PrivacyConsent.needsConsent(this)) {
            openApp();
        } else {
            // Posted so that the consent step runs after onCreate has returned.
            handler.post(new ConsentRunnable(this, 0));
        }
    }

    /** 隐私政策对话框：不可通过返回键或点击外部关闭。 */
    public static void showPrivacyPolicyAgreement(final PrivacyAct act) {
        final LinearLayout box = column(act);
        box.addView(label(act, text("privacy_message", "请阅读并同意隐私政策与用户协议后继续使用。")));
        final TextView policyLink = label(act, text("privacy_link", "《隐私政策》"));
        policyLink.setOnClickListener(v -> act.openPrivacyPolicy());
        box.addView(policyLink);
        final TextView agreementLink = label(act, text("agreement_link", "《用户协议》"));
        // The agreement link posts code 1 and the refuse button posts code 2, while onCreate posts
        // code 0; ConsentRunnable receives these codes.
        agreementLink.setOnClickListener(v -> act.handler.post(new ConsentRunnable(act, 1)));
        box.addView(agreementLink);
        act.status = label(act, "");
        box.addView(act.status);
        act.dialog = new AlertDialog.Builder(act)
                .setTitle(text("privacy_title", "隐私政策"))
                .setView(box)
                .setCancelable(false)
                .setPositiveButton(text("agree", "同意"), null)
                .setNegativeButton(text("refuse", "不同意"), null)
                .create();
        act.dialog.show();
        // The buttons exist only after show(), so their click handlers are set here. Replacing the
        // dialog's own handler stops the dialog from closing on a press, which lets a failed agree
        // leave it open with its status message.
        act.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> act.agree());
        act.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
            act.dialog.dismiss();
            act.handler.post(new ConsentRunnable(act, 2));
        });
    }

    /** 用户协议页，返回后回到隐私政策对话框。 */
    public static void showUserAgreementPage(final PrivacyAct act) {
        new AlertDialog.Builder(act)
                .setTitle(text("agreement_title", "用户协议"))
                .setMessage(text("agreement_text", "用户协议"))
                .setCancelable(false)
                .setPositiveButton(text("back", "返回"), null)
                .show();
    }

    /** 拒绝：撤回已有的同意；允许基本模式时提供基本模式，否则记录拒绝并退出。 */
    public static void onRefusePolicyLinkClicked(final PrivacyAct act) {
        // When resetConsent returns false, the record is cleared under the consent lock instead.
        if (!PrivacyConsent.resetConsent(act)) {
            ConsentUtils.runLocked(act, new ClearConsentTask(act, 1), false);
        }
        if (!PrivacyConsent.canUseBasicMode()) {
            act.leave();
            return;
        }
        act.dialog = new AlertDialog.Builder(act)
                .setMessage(text("basic_mode_message", "不同意将无法使用完整功能，是否进入基本模式？"))
                .setCancelable(false)
                .setPositiveButton(text("basic_mode", "基本模式"), (d, which) -> {
                    // Marking basic mode before openApp means needsConsent asks again later, as
                    // the store test expects when basic mode is enabled.
                    PrivacyConsent.setBasicModeSelected(act, true);
                    act.openApp();
                })
                .setNegativeButton(text("exit", "退出"), (d, which) -> act.leave())
                .show();
    }

    /** 隐私政策：asset:// 来自应用资源，https 地址须有可识别的根域名，且页面不离开该根域名。 */
    public void openPrivacyPolicy() {
        final String url = PrivacyConsent.getPrivacyUrl();
        final String root = url.startsWith("asset://") ? null : ConsentUtils.extractRootDomain(url);
        // A non-asset URL with no usable root, such as plain http or a non-default port, stops
        // here with a status message.
        if (root == null && !url.startsWith("asset://")) {
            status.setText(text("privacy_unavailable", "隐私政策地址无效。"));
            return;
        }
        policyPage = new WebView(this);
        policyPage.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                final String target = request.getUrl().toString();
                return root == null ? !target.startsWith("file:///android_asset/")
                        : !root.equals(ConsentUtils.extractRootDomain(target));
            }
        });
        policyPage.loadUrl(root == null ? "file:///android_asset/" + url.substring("asset://".length()) : url);
        new AlertDialog.Builder(this)
                .setView(policyPage)
                .setPositiveButton(text("back", "返回"), null)
                .show();
    }

    /** 同意：签名并保存同意记录，失败时在对话框上提示并停留。 */
    public void agree() {
        try {
            final byte[] random = new byte[16];
            // A fresh 16-byte random nonce, hex-encoded, makes each signed payload and record
            // distinct.
            new SecureRandom().nextBytes(random);
            final String nonce = ConsentUtils.toHex(random);
            final String proof = ConsentUtils.signWithConsentKey(this, PrivacyConsent.buildConsentPayload(this, nonce));
            // The version stays 1 if the native call throws, so consent can still be saved without
            // it.
            int version = 1;
            try {
                version = JniBridge.spav();
            } catch (Throwable ignored) {
            }
            final ConsentRecord record = new ConsentRecord(version, nonce, proof);
            // runLocked must return Boolean.TRUE; null or false counts as a failed save and lands
            // in the catch, which keeps the dialog open.
            if (!Boolean.TRUE.equals(ConsentUtils.runLocked(this,
                    new SaveConsentTask(this, record, PrivacyConsent.getConsentKey()), false))) {
                throw new IllegalStateException("consent record not saved");
            }
            // Full consent clears any earlier basic-mode choice.
            PrivacyConsent.setBasicModeSelected(this, false);
            dialog.dismiss();
            openApp();
        } catch (Throwable error) {
            status.setText(text("consent_failed", "无法保存同意记录，请重试。"));
        }
    }

    /** 进入应用：启动原生层指定且可解析的 Activity，然后结束本页。 */
    public void openApp() {
        final String name = PrivacyConsent.getCachedName();
        // An empty name skips the launch, but the page still finishes.
        if (!name.isEmpty()) {
            final Intent intent = new Intent().setClassName(this, name);
            // The activity is started only when the package manager resolves it, so an unknown
            // name never reaches startActivity.
            if (getPackageManager().resolveActivity(intent, 0) != null) startActivity(intent);
        }
        finish();
    }

    /** 记录拒绝后结束本页并退出进程。 */
    public void leave() {
        ConsentUtils.runLocked(this, new LoadConsentTask(this, 1), false);
        finish();
        // The exit is posted, so the finish is processed first.
        handler.post(new ExitTask());
    }

    private static String text(final String key, final String fallback) {
        // Any value is turned into text with toString; a missing key gives the fallback passed at
        // the call site.
        final Object value = PrivacyConsent.getConfigMap().get(key);
        return value == null ? fallback : value.toString();
    }

    private static LinearLayout column(final Activity act) {
        final LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 32, 48, 32);
        return layout;
    }

    private static TextView label(final Activity act, final String text) {
        final TextView view = new TextView(act);
        view.setText(text);
        view.setPadding(0, 8, 0, 8);
        return view;
    }
}
