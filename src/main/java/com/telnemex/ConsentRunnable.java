/*
 * Runnable that calls a PrivacyAct handler chosen by number: 0 shows the privacy policy agreement,
 * 1 shows the user agreement page, and anything else calls onRefusePolicyLinkClicked.
 */
package com.telnemex;

/** 按动作编号回调 PrivacyAct。 */
public final class ConsentRunnable implements Runnable {
    public final int action;
    public final PrivacyAct activity;

    public ConsentRunnable(final PrivacyAct activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action){
            case 0:
                PrivacyAct.showPrivacyPolicyAgreement(activity);
                break;
            case 1:
                PrivacyAct.showUserAgreementPage(activity);
                break;
            // Negative and larger action values also land here.
            default:
                PrivacyAct.onRefusePolicyLinkClicked(activity);
                break;
        }
    }
}
