/*
 * Hosts two bottom-bar tabs, each with its own fragment stack run by FragNavController, and fills
 * a bottom slot with either an AdMob banner or a randomly picked image ad from assets. onCreate
 * sets things up in order: layout, ad choice, ad click handling, bottom bar and navigation
 * controller, a keyboard watcher, then a privacy dialog shown until accepted. The ad paths rewrite
 * the fragment container's ABOVE rule so content ends just above whichever view holds the ad, or
 * above the bottom bar. Fragments open screens through pushFragment, and the controller's
 * transaction callbacks keep the action bar's up arrow in step with whether the current tab sits
 * at its root.
 */
package com.melvezo.brantfordtransit.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melvezo.brantfordtransit.FragNavController;
import com.melvezo.brantfordtransit.R;
import com.melvezo.brantfordtransit.fragments.BaseFragment;
import com.melvezo.brantfordtransit.fragments.ScheduleFragment;
import com.melvezo.brantfordtransit.fragments.TimesBusStopsFragment;
import com.melvezo.brantfordtransit.models.CustomAdInfo;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

public class BottomTabsActivity extends AppCompatActivity implements BaseFragment.FragmentNavigation, FragNavController.TransactionListener, FragNavController.RootFragmentListener {
    /**
     * Switch for the local image ads; when false the custom slot gets zero height and
     * processCustomAd does nothing.
     */
    boolean showCustomAds;
    /**
     * Candidates for the custom slot; processCustomAd draws an index with Random.nextInt(size),
     * which throws on an empty list, so at least one entry must be added first.
     */
    ArrayList<CustomAdInfo> customAdvertisements;
    Button customAdButton;
    /**
     * Asset file name and click target of the chosen custom ad; both stay empty until
     * processCustomAd runs, and while either is empty clicks on the slot do nothing.
     */
    String customAdImageString;
    String customAdAction;
    /**
     * A custom ad replaces AdMob with odds of one in this value: with 10, rand.nextInt(10) returns
     * 0 for one of its ten possible results.
     */
    int customAdNonSponsorRate;
    boolean useCustomAd;
    AdView adView;
    FrameLayout container;
    boolean showAdmobAds;
    private RelativeLayout rootView;
    public BottomBar mBottomBar;
    public FragNavController mNavController;
    /**
     * Tab positions that must match the indices getRootFragment accepts (0 times, 1 schedule) and
     * the tab count of 2 given to the controller.
     */
    public final int INDEX_TIMES;
    public final int INDEX_ROUTES;

    public BottomTabsActivity() {
        this.INDEX_TIMES = 0;
        this.INDEX_ROUTES = 1;
        this.showAdmobAds = true;
        showCustomAds = false;
        this.customAdNonSponsorRate = 10;
        this.customAdImageString = "";
        this.customAdAction = "";
        this.useCustomAd = false;
        this.customAdvertisements = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int customAdHeight;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_tabs);
        this.container = findViewById(R.id.container);
        this.customAdButton = findViewById(R.id.customAdButton);
        // The list holds this single entry, so processCustomAd draws nextInt(1) and picks it every
        // time.
        this.customAdvertisements.add(new CustomAdInfo("ad1.png", "https://www.facebook.com/examplepage"));
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        if (this.showCustomAds) {
            // Keeps a 6.4:1 width-to-height banner shape; a 1080 px wide screen gives 1080 / 6.4 =
            // 168 px.
            customAdHeight = (int) (screenWidth / 6.4d);
        } else {
            customAdHeight = 0;
        }
        this.customAdButton.getLayoutParams().height = customAdHeight;
        Random rand = new Random();
        // One draw decides the slot when custom ads are on: a win skips AdMob, otherwise the
        // banner is requested and custom ads serve only as its failure fallback; with custom ads
        // off the draw is skipped by short-circuit.
        if (this.showCustomAds && rand.nextInt(this.customAdNonSponsorRate) == 0) {
            this.useCustomAd = true;
        } else if (this.showAdmobAds) {
            this.adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            this.adView.loadAd(adRequest);
            this.adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
                    // The fragment container ends just above the loaded banner. Re-setting the
                    // params makes the new rule take effect.
                    params.addRule(RelativeLayout.ABOVE, R.id.adView);
                    container.setLayoutParams(params);
                    // The custom slot takes no space once AdMob fills.
                    customAdButton.setVisibility(View.GONE);
                    adView.setAlpha(1.0f);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // On failure the container is anchored above the custom slot when custom ads
                    // are on, otherwise straight above the bottom bar.
                    RelativeLayout.LayoutParams params;
                    if (showCustomAds) {
                        processCustomAd();
                        params = (RelativeLayout.LayoutParams) container.getLayoutParams();
                        params.addRule(RelativeLayout.ABOVE, R.id.customAdButton);
                        container.setLayoutParams(params);
                        customAdButton.setVisibility(View.VISIBLE);
                    } else {
                        params = (RelativeLayout.LayoutParams) container.getLayoutParams();
                        params.addRule(RelativeLayout.ABOVE, R.id.bottomBar);
                        container.setLayoutParams(params);
                    }
                    // Transparency hides the banner without changing its visibility or layout
                    // size.
                    adView.setAlpha(0.0f);
                }
            });
        }
        // Shows the custom ad at once when the draw won or AdMob is off; in the fallback case the
        // same steps run later from onAdFailedToLoad instead.
        if (this.useCustomAd || (this.showCustomAds && !this.showAdmobAds)) {
            processCustomAd();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.container.getLayoutParams();
            params.addRule(RelativeLayout.ABOVE, R.id.customAdButton);
            this.container.setLayoutParams(params);
            this.customAdButton.setVisibility(View.VISIBLE);
        }
        this.customAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!customAdImageString.isEmpty() && !customAdAction.isEmpty()) {
                    // Action forms are tried in order: all digits dials that number, a market link
                    // opens the store, a facebook.com address opens the page, and anything else
                    // goes through a chooser.
                    if (customAdAction.matches("[0-9]+")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + customAdAction));
                        startActivity(intent);
                        return;
                    }
                    if (customAdAction.contains("market://")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(customAdAction)));
                            return;
                        } catch (ActivityNotFoundException exc) {
                            // With no app to handle the market link, the click is dropped.
                            return;
                        }
                    }
                    if (customAdAction.contains("facebook.com")) {
                        String fbId = "";
                        if (customAdAction.toLowerCase().startsWith("facebook.com")) {
                            customAdAction = "https://www." + customAdAction;
                        } else if (customAdAction.toLowerCase().startsWith("www.facebook.com")) {
                            customAdAction = "https://" + customAdAction;
                        } else if (!customAdAction.toLowerCase().startsWith("http://") && !customAdAction.toLowerCase().startsWith("https://")) {
                            customAdAction = "https://www.facebook.com/" + customAdAction;
                        }
                        // A purely numeric path is a page id that the Facebook app can open directly
                        if (customAdAction.contains("facebook.com/")) {
                            String fbPath = customAdAction.substring(customAdAction.indexOf("facebook.com/") + "facebook.com/".length(), customAdAction.length());
                            if (!fbPath.isEmpty() && fbPath.matches("\\d+")) {
                                fbId = fbPath;
                            }
                        }
                        if (!fbId.isEmpty()) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + fbId)));
                                return;
                            } catch (Exception exc) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(customAdAction)));
                                return;
                            }
                        }
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(customAdAction)));
                            return;
                        } catch (Exception exc) {
                            return;
                        }
                    }
                    // Any other action is parsed as a URI and offered through a chooser.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(customAdAction));
                    startActivity(Intent.createChooser(intent, "Open with"));
                }
            }
        });
        this.mBottomBar = findViewById(R.id.bottomBar);
        this.mBottomBar.selectTabAtPosition(this.INDEX_TIMES);
        // The count of 2 passed with the root listener must match the indices getRootFragment
        // handles, or it throws.
        this.mNavController = FragNavController.newBuilder(savedInstanceState, getSupportFragmentManager(), R.id.container).transactionListener(this).rootFragmentListener(this, 2).build();
        this.mBottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                // Maps the selected menu item to a tab index; unknown ids are ignored.
                switch (tabId) {
                    case R.id.bb_menu_routes:
                        mNavController.switchTab(INDEX_ROUTES);
                        return;
                    case R.id.bb_menu_times:
                        mNavController.switchTab(INDEX_TIMES);
                        return;
                    default:
                        return;
                }
            }
        });
        this.mBottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(@IdRes int tabId) {
                // tabId is not consulted; reselecting any tab calls clearStack on the controller.
                mNavController.clearStack();
            }
        });
        this.rootView = findViewById(R.id.rootLayout);
        // Hide the bottom bar while the soft keyboard takes up the screen
        this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                int screenHeight = rootView.getRootView().getHeight();
                int keypadHeight = screenHeight - rect.bottom;
                // A gap of more than 15% of the root height between the visible frame's bottom and
                // the screen's bottom counts as the keyboard: on a 2000 px root, over 300 px hides
                // the bar; this runs on every layout pass, so the bar returns once the keyboard
                // closes.
                if (keypadHeight > screenHeight * 0.15d) {
                    mBottomBar.setVisibility(View.GONE);
                } else {
                    mBottomBar.setVisibility(View.VISIBLE);
                }
            }
        });
        final SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        boolean acceptedPrivacyPolicy = settings.getBoolean("acceptedPrivacyPolicy", false);
        // The flag is set only by the agree button, so the dialog reappears on every launch until
        // the user agrees.
        if (!acceptedPrivacyPolicy) {
            // The dialog cannot be cancelled, leaving the agree button as the only way out; its
            // color is set after show() because AlertDialog.getButton returns the button only once
            // the dialog is shown.
            new AlertDialog.Builder(this).setTitle("Privacy Policy").setMessage("Effective date: September 27, 2018\n \nThis privacy policy is used to inform users regarding our policies with the collection, use, and disclosure of Personal Information.\n \nIf you choose to use the app, you agree to the use of information in relation to this policy. The Personal Information that is collected is used for providing and improving the app. We will not use or share your information with anyone except as described in this Privacy Policy.\n \nInformation Use\n \nWe use google owned analytics tools Firebase and Google Analytics to better understand the demographic of our users. To make sure the app runs smoothly, we use Google owned Crashlytics to help let us know when crashes occur so we can fix them as soon as possible. We do not store or view any of your Personal Information. Anything related to your Personal Information is handled by the respected Google owned services.\n \nLinks to Other Sites\n \nThis Service may contain links to other sites. If you click on a third-party link, you will be directed to that site. Note that these external sites are not operated by us. Therefore, we strongly advise you to review the Privacy Policy of these websites. We have no control over and assume no responsibility for the content, privacy policies, or practices of any third-party sites or services.\n \nChanges to This Privacy Policy\n \nWe may update our Privacy Policy from time to time. Thus, you are advised to review this page periodically for any changes. We will notify you of any changes by posting the new Privacy Policy.\n \nContact Us\n \nIf you have any questions or suggestions about our Privacy Policy, do not hesitate to contact us.").setPositiveButton("I agree", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("acceptedPrivacyPolicy", true);
                    // commit() writes the flag synchronously before returning.
                    editor.commit();
                }
            }).setCancelable(false).show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
    }

    /**
     * Picks a random candidate, stores its image name and action for the click handler, and sets
     * the image from assets/Advertisements as the button background; a missing asset only prints
     * the stack trace, leaving the previous background while the action still changes. Does
     * nothing when showCustomAds is false.
     */
    public void processCustomAd() {
        if (this.showCustomAds) {
            Random random = new Random();
            int nextAd = random.nextInt(this.customAdvertisements.size());
            this.customAdImageString = this.customAdvertisements.get(nextAd).getAdImage();
            this.customAdAction = this.customAdvertisements.get(nextAd).getAdAction();
            try {
                InputStream customAdImageStream = getAssets().open("Advertisements/" + this.customAdImageString);
                Drawable adImage = Drawable.createFromStream(customAdImageStream, null);
                this.customAdButton.setBackground(adImage);
                customAdImageStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back only pops within the current tab; at a tab root nothing happens, because super is
        // never called, so back does not close the activity.
        if (!this.mNavController.isRootFragment()) {
            this.mNavController.popFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.mNavController != null) {
            // Lets the controller write its state into the bundle that onCreate hands back to its
            // builder when the activity is recreated.
            this.mNavController.onSaveInstanceState(outState);
        }
    }

    @Override
    public void pushFragment(Fragment fragment) {
        // Called by fragments through BaseFragment.FragmentNavigation; the null check covers calls
        // made before onCreate has built the controller.
        if (this.mNavController != null) {
            this.mNavController.pushFragment(fragment);
        }
    }

    @Override
    public void onTabTransaction(Fragment fragment, int index) {
        if (getSupportActionBar() != null && this.mNavController != null) {
            // Shows the up arrow only when the current tab is below its root;
            // onFragmentTransaction applies the same rule after pushes and pops.
            getSupportActionBar().setDisplayHomeAsUpEnabled(!this.mNavController.isRootFragment());
        }
    }

    @Override
    public void onFragmentTransaction(Fragment fragment, FragNavController.TransactionType transactionType) {
        if (getSupportActionBar() != null && this.mNavController != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(!this.mNavController.isRootFragment());
        }
    }

    @Override
    public Fragment getRootFragment(int index) {
        // Index 0 is the times tab and 1 the schedule tab, matching INDEX_TIMES and INDEX_ROUTES;
        // any other index throws.
        switch (index) {
            case 0:
                return TimesBusStopsFragment.newInstance(0);
            case 1:
                return ScheduleFragment.newInstance(0);
            default:
                throw new IllegalStateException("Need to send an index that we know");
        }
    }
}
