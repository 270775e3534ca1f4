/*
 * Hosts the app's three screens behind a bottom navigation bar and shows background events to the
 * user. onCreate picks the first screen from an intent extra, or adds the receive screen, and then
 * subscribes to connection and server-manager events on the RxBus. Those events become
 * self-closing dialogs while the activity is resumed and toasts otherwise, and a "time_expired"
 * event can open a purchase prompt whose positive button starts an unlimited purchase. From the
 * first onResume until onDestroy, the activity browses the local network for "_speekie._udp"
 * services, records each found or lost service in ConnectionRegistry and broadcasts a
 * ServerItemEvent.
 */
package info.accessibility_service.speekie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.BindView;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.github.druk.rx2dnssd.BonjourService;
import com.github.druk.rx2dnssd.Rx2Dnssd;
import com.github.druk.rx2dnssd.Rx2DnssdBindable;
import com.michaelflisar.rxbus2.RxBus;
import com.michaelflisar.rxbus2.RxBusBuilder;
import com.michaelflisar.rxbus2.rx.RxBusMode;
import com.michaelflisar.rxbus2.rx.RxDisposableManager;

import info.accessibility_service.speekie.R;
import info.accessibility_service.speekie.common.ConnectionRegistry;
import info.accessibility_service.speekie.common.PurchaseManager;
import info.accessibility_service.speekie.fragment.AboutFragment;
import info.accessibility_service.speekie.fragment.BaseToolbarFragment;
import info.accessibility_service.speekie.fragment.ReceiveFragment;
import info.accessibility_service.speekie.fragment.TransmitFragment;
import info.accessibility_service.speekie.model.ConnectEvent;
import info.accessibility_service.speekie.model.ServerItemEvent;
import info.accessibility_service.speekie.model.ServerManagerEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

import timber.log.Timber;

public class MainActivity extends BaseActivityWithToolbar
        implements BottomNavigationView.OnNavigationItemSelectedListener, ISimpleDialogListener {

    /**
     * Filled by ButterKnife from R.id.bottomNavigation, so it must not be private; the binding
     * class assigns it directly.
     */
    @BindView(R.id.bottomNavigation)
    protected BottomNavigationView vBottomNavigation;

    private Rx2Dnssd rxDnssd;
    /**
     * Non-null while a browse is running; onResume starts a browse only when this is null, and
     * stopBrowse resets it.
     */
    private Disposable browseSubscription;
    private PurchaseManager purchaseManager;
    /**
     * The message dialog last opened by showMessage, kept so dismissDialog closes that dialog and
     * not others.
     */
    private DialogFragment dialog;
    /**
     * Created on the first message shown; the same Handler and Runnable are reused so that
     * removeCallbacks in onPause cancels the pending auto-dismiss.
     */
    private Handler handler;
    private Runnable dismissTask;
    /**
     * Id of the navigation item currently shown; onNavigationItemSelected compares against it to
     * ignore taps on the current item.
     */
    private int selectedItemId;
    /**
     * True between onResume and onPause; it decides whether a message appears as a dialog or as a
     * toast.
     */
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that views inflated by the base class already
        // use it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        rxDnssd = new Rx2DnssdBindable(this);

        purchaseManager = PurchaseManager.getInstance();
        // Paired with disconnect in onDestroy; purchase results reach the manager through
        // onActivityResult.
        purchaseManager.connect(this);

        setHomeAsUpEnabled(false);

        // The listener is registered before any item is selected below, so selecting an item from
        // the extra goes through onNavigationItemSelected and swaps the screen.
        vBottomNavigation.setOnNavigationItemSelectedListener(this);
        Bundle extras = getIntent().getExtras();
        // Because selectedItemId is still 0 here, selecting the item from the extra differs from
        // the current one and makes onNavigationItemSelected create and show that screen.
        if (extras != null && extras.containsKey("info.accessibility_service.speekie.EXTRA_CHANGE_TO_FRAGMENT")) {
            int resId = extras.getInt("info.accessibility_service.speekie.EXTRA_CHANGE_TO_FRAGMENT", R.id.navigation_receive);
            vBottomNavigation.setSelectedItemId(resId);
        } else if (savedInstanceState == null) {
            // initial start
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            BaseToolbarFragment fragment = ReceiveFragment.newInstance();
            // On recreation the fragment manager restores the previous screen, so the receive
            // screen is added only on a fresh start to avoid stacking two fragments.
            transaction.add(R.id.content, fragment, fragment.screenName());
            transaction.commit();
            // Marks Receive as current so that tapping it again does not replace the screen.
            selectedItemId = R.id.navigation_receive;
        }

        Timber.tag("MainActivity");

        // withBound(this) registers the subscription under this activity, and
        // RxDisposableManager.unsubscribe(this) in onDestroy releases it; RxBusMode.Main delivers
        // events on the main thread, which the dialog code needs.
        RxBusBuilder.create(ConnectEvent.class)
                    .withBound(this)
                    .withMode(RxBusMode.Main)
                    .subscribe(this::onConnectEvent);
        RxBusBuilder.create(ServerManagerEvent.class)
                    .withBound(this)
                    .withMode(RxBusMode.Main)
                    .subscribe(this::onServerManagerEvent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // the navigation view has restored the screen shown before the activity was recreated
        selectedItemId = vBottomNavigation.getSelectedItemId();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check keeps pause and resume cycles from stacking browse subscriptions; browsing
        // keeps running while paused and stops only in onDestroy.
        if(browseSubscription== null) {
            startBrowse();
        }

        resumed = true;
        hideKeyboardFromFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pending auto-dismiss is cancelled before the dialog is closed, so the delayed task
        // does not run while the activity is paused.
        if(handler != null) handler.removeCallbacks(dismissTask);
        dismissDialog();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        // Purchase connection, bus subscriptions and the network browse are all released before
        // the base class finishes destruction.
        purchaseManager.disconnect();
        RxDisposableManager.unsubscribe(this);
        stopBrowse();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase manager sees the result before the base class, so it can complete a
        // purchase flow that it started.
        purchaseManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onConnectEvent(ConnectEvent event) throws Exception {
        // Messages other than these three are ignored, with no dialog and no toast.
        switch (event.getMessage()) {
            case "connection_lost":
                showMessage(R.string.receive_connection_lost);
                break;
            case "error":
                showMessage(R.string.receive_error_couldnt_connect);
                break;
            case "incorrect_data":
                showMessage(R.string.receive_error_incorrect_data);
                break;
        }
    }

    private void onServerManagerEvent(ServerManagerEvent event) throws Exception {
        // Four error strings map to messages; "time_expired" opens the purchase prompt instead;
        // any other string is ignored.
        switch (event.getEvent()) {
            case "webserver_error":
                showMessage(R.string.transmit_error_webserver_start);
                break;
            case "socket_error":
                showMessage(R.string.transmit_error_socket_open);
                break;
            case "mic_error":
                showMessage(R.string.transmit_error_mic_message);
                break;
            case "recording_error":
                showMessage(R.string.transmit_error_recording_start);
                break;
            case "time_expired":
                showPurchasePrompt();
                break;
        }
    }

    @Override
    protected Integer getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning false leaves the item unselected in the bar and keeps the current fragment, so
        // tapping the current item does nothing.
        if(item.getItemId() == selectedItemId) {
            // click on same item, return false for no change
            return false;
        }
        // An id outside the three cases leaves fragment null: no transaction runs, but
        // selectedItemId is still updated and the item is still selected.
        BaseToolbarFragment fragment = null;
        switch (item.getItemId()) {
            case R.id.navigation_receive:
                fragment = ReceiveFragment.newInstance();
                break;
            case R.id.navigation_transmit:
                fragment = TransmitFragment.newInstance();
                break;
            case R.id.navigation_about:
                fragment = AboutFragment.newInstance();
                break;
        }
        if(fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace removes whatever fragment is in the content container and tags the new one
            // with its screen name.
            transaction.replace(R.id.content, fragment, fragment.screenName());
            transaction.commit();
        }

        selectedItemId = item.getItemId();
        return true;
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // 130 is the request code that showPurchasePrompt gives its dialog, so only that dialog's
        // positive button starts a purchase.
        if (requestCode == 130) {
            purchaseManager.purchaseUnlimited(new RequestListener<Purchase>() {
                @Override
                public void onSuccess(Purchase product) {
                    // Purchases are reloaded on both success and error, so the manager's state is
                    // refreshed either way.
                    purchaseManager.loadPurchases();
                    SimpleDialogFragment.createBuilder(MainActivity.this, MainActivity.this.getSupportFragmentManager())
                            .setTitle(R.string.transmit_purchase_success_title)
                            .setMessage(R.string.transmit_purchase_success_message)
                            .show();
                }

                @Override
                public void onError(int response, Exception e) {
                    purchaseManager.loadPurchases();
                    Timber.e(e);
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        // The extra is read from the new intent passed in, not from getIntent(), and the selection
        // goes through the same listener as a tap.
        if (extras != null && extras.containsKey("info.accessibility_service.speekie.EXTRA_CHANGE_TO_FRAGMENT")) {
            int resId = extras.getInt("info.accessibility_service.speekie.EXTRA_CHANGE_TO_FRAGMENT", R.id.navigation_receive);
            if (vBottomNavigation != null) {
                vBottomNavigation.setSelectedItemId(resId);
            }
        }
    }

    // ---------------
    // Bonjour
    // ---------------

    private void startBrowse() {
        Timber.d("Bonjour start browse");
        // Each found service is passed through resolve and queryRecords before it reaches
        // onServiceEvent; the network work runs on the io scheduler, and results arrive on the
        // main thread.
        browseSubscription = rxDnssd.browse("_speekie._udp", "local.")
                .compose(rxDnssd.resolve())
                .compose(rxDnssd.queryRecords())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    MainActivity::onServiceEvent,
                    MainActivity::onBrowseError
                );
    }

    private static void onServiceEvent(BonjourService bonjourService) throws Exception {
        // A lost service is removed from the registry and any other service is added; in both
        // cases a ServerItemEvent lets subscribers refresh.
        if (bonjourService.isLost()) {
            Timber.d("Lost connection to: %s", bonjourService.toString());
            ConnectionRegistry.getInstance().removeService(bonjourService);
        } else {
            Timber.d("Bonjour discovered: %s", bonjourService.toString());
            ConnectionRegistry.getInstance().addService(bonjourService);
        }
        RxBus.get().send(new ServerItemEvent());
    }

    private static void onBrowseError(Throwable throwable) throws Exception {
        // Browse errors are only logged; no message is shown to the user.
        Timber.e(throwable);
    }

    private void stopBrowse() {
        Timber.d("Bonjour stop browse");
        if(browseSubscription != null) {
            browseSubscription.dispose();
        }
        // Reset to null so that a later startBrowse check sees that no browse is running.
        browseSubscription= null;
    }

    private void showMessage(@StringRes int resId) {
        // A dialog is shown only while resumed; when paused, the message goes out as a long toast
        // through the application context, wrapped in the toast_speekie text.
        if(resumed) {
            // Any open dialog fragments, including a purchase prompt, are closed first so that
            // only this message is visible.
            dismissFragmentDialogs();
            dialog = SimpleDialogFragment.createBuilder(getBaseContext(), getSupportFragmentManager())
                    .setMessage(resId)
                    .setCancelable(false)
                    .show();
            if(handler == null) {
                handler = new Handler();
            }
            if(dismissTask == null) {
                dismissTask = this::dismissDialogLater;
            }
            // the message dialog closes itself after 3 seconds
            handler.postDelayed(dismissTask, 3000);
        } else {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.toast_speekie, getString(resId)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void dismissDialogLater() {
        dismissDialog();
    }

    private void dismissFragmentDialogs() {
        // A null list from getFragments() is treated as empty.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                // Every DialogFragment in the activity's fragment manager is dismissed, not only
                // the one tracked in dialog.
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).dismiss();
                }
            }
        }
    }

    private void showPurchasePrompt() {
        // The prompt is shown only while resumed and when isUnlimited() returns true; otherwise
        // the event is dropped with no toast.
        if (resumed && purchaseManager.isUnlimited()) {
            dismissFragmentDialogs();
            String skuToken = purchaseManager.getSkuToken();
            String msg;
            // Without an SKU token the placeholder is filled with an empty string; with a token,
            // the token is first wrapped in the transmit_purchase_for text.
            if(skuToken == null) {
                msg = getString(R.string.transmit_purchase_after_message, "");
            } else {
                msg = getString(R.string.transmit_purchase_after_message,
                        getString(R.string.transmit_purchase_for, skuToken));
            }

            // Request code 130 routes the positive button to the purchase branch of
            // onPositiveButtonClicked; because the dialog cannot be cancelled, the user must press
            // one of its buttons.
            SimpleDialogFragment.createBuilder(MainActivity.this, getSupportFragmentManager())
                    .setTitle(R.string.transmit_purchase_title)
                    .setMessage(msg)
                    .setPositiveButtonText(R.string.transmit_purchase_positive_btn)
                    .setNegativeButtonText(R.string.transmit_purchase_negative_btn)
                    .setRequestCode(130)
                    .setCancelable(false)
                    .show();
        }
    }

    private void dismissDialog() {
        // The isAdded check skips a dialog that has already been dismissed or never attached.
        if (dialog != null && dialog.isAdded()) {
            dialog.dismiss();
        }
    }
}
