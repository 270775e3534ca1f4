/*
 * Runs the screen that starts and stops the ServerManager service, lists connected clients and
 * shows a mute toggle with a level meter. Commands go to the service as startService intents with
 * distinct action strings. Results come back as ServerManagerEvent objects on an Rx bus,
 * subscribed in onCreate and released in onDestroy. The ConnectionRegistry singleton holds the
 * running flag, the mute flag and the client list, and the fragment reads it to choose between the
 * started and stopped UI. Starting requires RECORD_AUDIO on API 23 and up, then purchase checks
 * choose either a plain start or a timed start.
 */
package info.accessibility_service.speekie.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.michaelflisar.rxbus2.RxBusBuilder;
import com.michaelflisar.rxbus2.rx.RxBusMode;
import com.michaelflisar.rxbus2.rx.RxDisposableManager;

import info.accessibility_service.speekie.R;
import info.accessibility_service.speekie.activity.HelpActivity;
import info.accessibility_service.speekie.adapter.TransmitClientsAdapter;
import info.accessibility_service.speekie.common.ConnectionRegistry;
import info.accessibility_service.speekie.common.PurchaseManager;
import info.accessibility_service.speekie.common.ServerManager;
import info.accessibility_service.speekie.common.SettingsStore;
import info.accessibility_service.speekie.model.ServerManagerEvent;
import info.accessibility_service.speekie.view.ClientsItemDecoration;
import info.accessibility_service.speekie.view.EmptyRecyclerView;
import info.accessibility_service.speekie.view.VUMeterView;

import java.util.concurrent.TimeUnit;

import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

import timber.log.Timber;

public class TransmitFragment extends BaseToolbarFragment
    implements ISimpleDialogListener {

  /**
   * Request codes handed to the dialog builders below and matched again in onPositiveButtonClicked.
   */
  private static final int RC_HELP_DIALOG = 110;
  private static final int RC_PURCHASE_DIALOG = 120;
  /**
   * Shared singleton that holds the running flag, the mute flag and the client list that drive
   * this screen.
   */
  private ConnectionRegistry transmitState;
  private TransmitClientsAdapter clientsAdapter;
  private PurchaseManager purchaseManager;
  private boolean resumed = false;

  @BindView(R.id.txt_server_name) EditText vTxtServerName;
  @BindView(R.id.btn_transmit_start_stop) Button vBtnStartStop;
  @BindView(R.id.txt_connected_clients) TextView vTxtConnectedClients;
  @BindView(R.id.txt_rv_empty) TextView vTxtRecyclerEmpty;
  @BindView(R.id.rv_transmit_clients) EmptyRecyclerView vRecyclerClients;
  @BindView(R.id.layout_mute) VUMeterView vLayoutMute;

  public static TransmitFragment newInstance() {
    return new TransmitFragment();
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this, onCreateOptionsMenu is never called and the help item never appears.
    setHasOptionsMenu(true);
    Timber.tag("TransmitFragment");
    purchaseManager = PurchaseManager.getInstance();
    transmitState = ConnectionRegistry.getInstance();
    // Bound to this fragment and delivered on the main thread, so the handler may touch views;
    // RxDisposableManager.unsubscribe in onDestroy ends it.
    RxBusBuilder.create(ServerManagerEvent.class)
        .withBound(this)
        .withMode(RxBusMode.Main)
        .subscribe(event -> handleServerEvent(event));
  }

  /**
   * Dispatches on the event's name and ignores unknown names. Amplitude is drawn only while
   * running and unmuted, and the client list is refreshed only while running, since the stopped UI
   * has cleared it.
   */
  private void handleServerEvent(ServerManagerEvent event) throws Exception {
    switch (event.getEvent()) {
      case "stopped":
        showStoppedUi();
        break;
      case "mute_unmute":
        vLayoutMute.setMuted(transmitState.isMuted());
        break;
      case "amplitude":
        if (!transmitState.isMuted() && transmitState.isRunning()) {
          vLayoutMute.showAmplitude(event.getWidthPercentage());
        }
        break;
      case "client":
        if (transmitState.isRunning()) {
          clientsAdapter.setItems(transmitState.getClients());
          updateClientsCount();
        }
        break;
    }
  }

  @Override public void onResume() {
    super.onResume();
    resumed = true;
  }

  @Override public void onPause() {
    super.onPause();
    resumed = false;
  }

  @Override public void onDestroy() {
    RxDisposableManager.unsubscribe(this);
    super.onDestroy();
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Seeded with the registry's current clients, so a view recreated while the server runs shows
    // clients that are already connected.
    clientsAdapter = new TransmitClientsAdapter(getContext(), transmitState.getClients());
    vTxtServerName.setText(SettingsStore.getInstance().getServerName());
    // Posted so the cursor moves after setText and the rest of setup have run, landing after the
    // restored name.
    vTxtServerName.post(this::moveCursorToEnd);
    ClientsItemDecoration dividerItemDecoration = new ClientsItemDecoration(getContext());
    vRecyclerClients.setLayoutManager(new LinearLayoutManager(getContext()));
    vRecyclerClients.setEmptyView(vTxtRecyclerEmpty);
    vRecyclerClients.setHasFixedSize(true);
    vRecyclerClients.setAdapter(clientsAdapter);
    vRecyclerClients.addItemDecoration(dividerItemDecoration);
    vLayoutMute.setOnClickListener(this::toggleMute);
    // Typing "abc" quickly saves only "abc", once, after a 200 ms pause; debounce delivers on
    // RxJava's computation scheduler, and the disposable is keyed to this fragment for onDestroy.
    RxDisposableManager.addDisposable(this, RxTextView.textChanges(vTxtServerName)
        .debounce(200, TimeUnit.MILLISECONDS)
        .subscribe(TransmitFragment::saveServerName));

    // Rebuilds the UI from the registry, so a recreated view matches a server that is still
    // running.
    if (transmitState.isRunning()) {
      showStartedUi();
    } else {
      showStoppedUi();
    }
  }

  private void moveCursorToEnd() {
    vTxtServerName.setSelection(vTxtServerName.getText().toString().length());
  }

  private void toggleMute(View view) {
    // The layout is enabled only by showStartedUi. The click flips the registry, redraws the
    // meter, then tells the service.
    if (vLayoutMute.isEnabled()) {
      transmitState.toggleMuted();
      vLayoutMute.setMuted(transmitState.isMuted());
      toggleServerMute();
    }
  }

  /**
   * Declares Exception to match RxJava 2's Consumer.accept used by the method reference.
   */
  private static void saveServerName(CharSequence text) throws Exception {
    SettingsStore.getInstance().setServerName(text.toString());
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.help, menu);
    MenuItem menuItem = menu.findItem(R.id.help);
    if (menuItem != null) tintMenuIcon(menuItem, R.color.tint);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.help) {
      // The target fragment and RC_HELP_DIALOG route the dialog's positive click back to
      // onPositiveButtonClicked.
      SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
          .setTitle(R.string.help_dialog_transmit_title)
          .setMessage(R.string.help_dialog_transmit_message)
          .setNegativeButtonText(R.string.help_dialog_ok_btn)
          .setPositiveButtonText(R.string.help_dialog_help_btn)
          .setTargetFragment(this, RC_HELP_DIALOG)
          .show();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected Integer getLayoutResId() {
    return R.layout.fragment_transmit;
  }

  @Override protected Integer getTitleResId() {
    return R.string.title_transmit;
  }

  @Override public void onPositiveButtonClicked(int requestCode) {
    switch (requestCode) {
      case RC_HELP_DIALOG:
        startActivity(new Intent(getBaseActivity(), HelpActivity.class));
        break;
      case RC_PURCHASE_DIALOG:
        // On success, purchases are reloaded and the service's timer is removed so transmission
        // runs without the time limit; on error, purchases are only reloaded and the error is
        // logged.
        purchaseManager.purchaseUnlimited(new RequestListener<Purchase>() {
          @Override public void onSuccess(Purchase result) {
            purchaseManager.loadPurchases();
            removeServerTimer();
            SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                .setTitle(R.string.transmit_purchase_success_title)
                .setMessage(R.string.transmit_purchase_success_message)
                .show();
          }

          @Override public void onError(int response, Exception error) {
            purchaseManager.loadPurchases();
            Timber.e(error);
          }
        });
        break;
    }
  }

  @Override public void onNegativeButtonClicked(int requestCode) {

  }

  @Override public void onNeutralButtonClicked(int requestCode) {

  }

  @OnClick(R.id.btn_transmit_start_stop)
  public void onStartStopTransmitClicked() {
    if (!transmitState.isRunning()) {
      // Runtime permission checks apply from API 23; below that the permission is granted at
      // install, so transmission starts directly.
      if (Build.VERSION.SDK_INT > 22) {
        int permissionCheck =
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
          // The request code 200 is matched again in onRequestPermissionsResult.
          requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 200);
        } else {
          startTransmitting();
        }
      } else {
        startTransmitting();
      }
    } else {
      // The flag is cleared before the stop intent and the UI reset, so client events arriving
      // meanwhile no longer refresh the list.
      transmitState.setRunning(false);
      stopServer();
      showStoppedUi();
    }
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 200) {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // A grant starts transmission right away; a denial only shows a dialog and leaves the
        // stopped UI in place.
        startTransmitting();
      } else {
        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
            .setTitle(R.string.transmit_error_permission_title)
            .setMessage(R.string.transmit_error_permission_message)
            .setPositiveButtonText(R.string.help_dialog_ok_btn)
            .show();
      }
    }
  }

  private void startTransmitting() {
    // Set before any branch, and every branch starts the server, so the purchase dialogs never
    // block transmission.
    transmitState.setRunning(true);
    // If isUnlimited and hasPurchase are both true, the server starts with no timer. If
    // isUnlimited is true without a purchase, an offer dialog is shown and the timed start is
    // used. If isUnlimited is false, an info dialog is shown and the timed start is used.
    if (purchaseManager.isUnlimited()) {
      if (purchaseManager.hasPurchase()) {
        startServer();
      } else {
        String price = purchaseManager.getSkuToken();
        String purchaseBody;
        // With no price the placeholder gets an empty string; otherwise it gets the
        // transmit_purchase_for text filled with the price.
        if (price == null) {
          purchaseBody = getString(R.string.transmit_purchase_before_message, "");
        } else {
          purchaseBody = getString(R.string.transmit_purchase_before_message,
              getString(R.string.transmit_purchase_for, price));
        }
        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
            .setTitle(R.string.transmit_purchase_title)
            .setMessage(purchaseBody)
            .setPositiveButtonText(R.string.transmit_purchase_positive_btn)
            .setNegativeButtonText(R.string.transmit_purchase_negative_btn)
            .setTargetFragment(this, RC_PURCHASE_DIALOG)
            .setCancelable(false)
            .show();
        startServerWithTimer();
      }
    } else {
      SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
          .setTitle(R.string.transmit_purchase_title)
          .setMessage(R.string.transmit_purchase_not_available_message)
          .setPositiveButtonText(R.string.transmit_purchase_not_available_positive_btn)
          .show();
      startServerWithTimer();
    }
    showStartedUi();
  }

  private void updateClientsCount() {
    // The count comes from the adapter, so it follows the last setItems or clearItems call.
    vTxtConnectedClients.setText(
        getString(R.string.transmit_connected_hint, clientsAdapter.getItemCount()));
  }

  private void showStoppedUi() {
    // Unmuting here means the next start always begins unmuted; the adapter is emptied and the
    // empty label forced visible.
    transmitState.unmute();
    vBtnStartStop.setText(R.string.transmit_start_btn);
    vTxtConnectedClients.setText(R.string.transmit_connected_title);
    vTxtRecyclerEmpty.setVisibility(View.VISIBLE);
    vLayoutMute.setEnabled(false);
    clientsAdapter.clearItems();
  }

  private void showStartedUi() {
    vBtnStartStop.setText(R.string.transmit_stop_btn);
    vLayoutMute.setEnabled(true);
    updateClientsCount();
  }

  /**
   * Each helper below sends one action string to ServerManager through startService; the service
   * decides what each action does.
   */
  private void startServerWithTimer() {
    Intent intent = new Intent(getBaseActivity(), ServerManager.class);
    intent.setAction("info.accessibility_service.speekie.action.ACTION_SERVER_START_WITH_TIMER");
    getBaseActivity().startService(intent);
  }

  private void removeServerTimer() {
    Intent intent = new Intent(getBaseActivity(), ServerManager.class);
    intent.setAction("info.accessibility_service.speekie.action.ACTION_SERVER_REMOVE_TIMER");
    getBaseActivity().startService(intent);
  }

  private void startServer() {
    Intent intent = new Intent(getBaseActivity(), ServerManager.class);
    intent.setAction("info.accessibility_service.speekie.action.ACTION_SERVER_START");
    getBaseActivity().startService(intent);
  }

  private void stopServer() {
    Intent intent = new Intent(getBaseActivity(), ServerManager.class);
    intent.setAction("info.accessibility_service.speekie.action.ACTION_SERVER_STOP");
    getBaseActivity().startService(intent);
  }

  private void toggleServerMute() {
    Intent intent = new Intent(getBaseActivity(), ServerManager.class);
    intent.setAction("info.accessibility_service.speekie.action.ACTION_SERVER_MUTE_UNMUTE");
    getBaseActivity().startService(intent);
  }
}
