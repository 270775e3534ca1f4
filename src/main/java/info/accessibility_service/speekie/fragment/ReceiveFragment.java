/*
 * Lists discovered Bonjour servers from ConnectionRegistry and lets the user connect to one
 * through the ClientManager service, while editing a persisted user name. Two bus subscriptions
 * made in onCreate react to events: ServerItemEvent refreshes the list, and ConnectEvent redraws
 * rows and closes the connecting dialog. onDestroy releases both subscriptions along with the
 * debounced text subscription. A row tap either starts a connect, which shows a progress dialog,
 * or, for the already selected server, clears the selection and sends a disconnect.
 */
package info.accessibility_service.speekie.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.github.druk.rx2dnssd.BonjourService;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.michaelflisar.rxbus2.RxBusBuilder;
import com.michaelflisar.rxbus2.rx.RxBusMode;
import com.michaelflisar.rxbus2.rx.RxDisposableManager;

import info.accessibility_service.speekie.R;
import info.accessibility_service.speekie.activity.HelpActivity;
import info.accessibility_service.speekie.adapter.ReceiveServersAdapter;
import info.accessibility_service.speekie.common.ClientManager;
import info.accessibility_service.speekie.common.ConnectionRegistry;
import info.accessibility_service.speekie.common.SettingsStore;
import info.accessibility_service.speekie.model.ConnectEvent;
import info.accessibility_service.speekie.model.ServerItemEvent;
import info.accessibility_service.speekie.view.ClientsItemDecoration;
import info.accessibility_service.speekie.view.EmptyRecyclerView;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ReceiveFragment extends BaseToolbarFragment implements ISimpleDialogListener {

    @BindView(R.id.txt_user_name)
    EditText vTxtUserName;

    @BindView(R.id.txt_rv_empty)
    TextView vTxtRecyclerEmpty;

    @BindView(R.id.rv_receive_servers)
    EmptyRecyclerView vRecyclerServers;

    /**
     * Built in onViewCreated from the registry's service list. onServerItemEvent replaces its
     * items and notifyAdapterChanged redraws it.
     */
    private ReceiveServersAdapter adapter;

    /**
     * True between onPause and onResume. While it is set, dismissConnectingDialog leaves the
     * dialog open.
     */
    private boolean paused = false;
    /**
     * Holds the most recent dialog from showConnectingDialog. Each new connect overwrites the
     * reference.
     */
    private DialogFragment connectingDialog;


    public static ReceiveFragment newInstance() {
        return new ReceiveFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Timber.tag("ReceiveFragment");
        // Main mode delivers events on the main thread, so the handlers may touch the adapter and
        // views. withBound(this) files the subscription under this fragment, which is the key
        // onDestroy releases.
        RxBusBuilder.create(ServerItemEvent.class)
                .withBound(this)
                .withMode(RxBusMode.Main)
                .subscribe(this::onServerItemEvent);
        RxBusBuilder.create(ConnectEvent.class)
                .withBound(this)
                .withMode(RxBusMode.Main)
                .subscribe(this::onConnectEvent);
    }

    private void onServerItemEvent(ServerItemEvent event) throws Exception {
        // Replaces the whole list with the registry's current services rather than using anything
        // carried by the event.
        adapter.setItems(ConnectionRegistry.getInstance().getServices());
    }

    private void onConnectEvent(ConnectEvent event) throws Exception {
        Timber.d("Connect event: %s", event.getMessage());
        // Only these three messages redraw the rows. Any other message still falls through to
        // dismissConnectingDialog, so every ConnectEvent tries to close the dialog.
        switch (event.getMessage()) {
            case "connected":
            case "disconnected":
            case "connection_lost":
                notifyAdapterChanged();
                break;
        }
        dismissConnectingDialog();
    }


    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onDestroy() {
        // Releases everything registered under this fragment: both bus subscriptions and the
        // user-name subscription added in onViewCreated.
        RxDisposableManager.unsubscribe(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new adapter is built each time the view is created, starting from the registry's
        // current service list.
        adapter = new ReceiveServersAdapter(getContext(), ConnectionRegistry.getInstance().getServices());

        vTxtUserName.setText(SettingsStore.getInstance().getUserName());
        // post runs the cursor move after the text has been set and the view laid out.
        vTxtUserName.post(this::moveCursorToEnd);

        ClientsItemDecoration itemDecoration = new ClientsItemDecoration(getContext());
        vRecyclerServers.setLayoutManager(new LinearLayoutManager(getContext()));
        vRecyclerServers.setEmptyView(vTxtRecyclerEmpty);
        vRecyclerServers.setHasFixedSize(true);
        vRecyclerServers.setAdapter(adapter);
        vRecyclerServers.addItemDecoration(itemDecoration);

        adapter.setItemClickListener(this::onServerSelected);

        // Persist the user name once typing pauses
        RxDisposableManager.addDisposable(this, RxTextView.textChanges(vTxtUserName)
                .debounce(200, TimeUnit.MILLISECONDS)
                .subscribe(ReceiveFragment::saveUserName));
    }

    private void moveCursorToEnd() {
        // Placing the selection at the text length puts the cursor after the last character; for
        // "abc" the index is 3.
        vTxtUserName.setSelection(vTxtUserName.getText().toString().length());
    }

    // Connects when nothing is selected yet, disconnects when the selected server is tapped again
    private void onServerSelected(BonjourService service, int pos) {
        ConnectionRegistry registry = ConnectionRegistry.getInstance();
        // With no selected server, the tap starts a connect. This method does not set the
        // selection itself.
        if (registry.getSelectedService() == null) {
            connectToServer(service);

        } else if (registry.isSameService(service)) {

            // The selection is cleared before notifyItemChanged so that the row redraws
            // unselected. A tap on a different server while another is selected matches neither
            // branch and does nothing.
            registry.setSelectedService(null);
            adapter.notifyItemChanged(pos);
            disconnectFromServer();
        }
    }

    /**
     * Being static, the method reference captures no fragment instance. The throws clause matches
     * the subscriber signature.
     */
    private static void saveUserName(CharSequence text) throws Exception {
        SettingsStore.getInstance().setUserName(text.toString());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.help, menu);

        final MenuItem helpItem = menu.findItem(R.id.help);
        if (helpItem != null) {
            tintMenuIcon(helpItem, R.color.tint);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The 100 passed with this dialog is the code onPositiveButtonClicked checks before opening
        // HelpActivity.
        if (item.getItemId() == R.id.help) {
            // setTargetFragment routes the button callbacks back to this fragment through
            // ISimpleDialogListener, tagged with the request code.
            SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                    .setTitle(R.string.help_dialog_receive_title)
                    .setMessage(R.string.help_dialog_receive_message)
                    .setNegativeButtonText(R.string.help_dialog_ok_btn)
                    .setPositiveButtonText(R.string.help_dialog_help_btn)
                    .setTargetFragment(this, 100)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Integer getLayoutResId() {
        return R.layout.fragment_receive;
    }

    @Override
    protected Integer getTitleResId() {
        return R.string.title_receive;
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (requestCode == 100) {
            Intent intent = new Intent(getActivity(), HelpActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void connectToServer(BonjourService service) {
        Timber.d("connectToServer");
        // The dialog is shown before the service starts, so a ConnectEvent that arrives afterwards
        // has a dialog to close.
        showConnectingDialog();
        Intent intent = new Intent(getActivity(), ClientManager.class);
        intent.setAction("info.accessibility_service.speekie.action.ACTION_CLIENT_CONNECT");
        // The chosen BonjourService travels to ClientManager as an intent extra, and the action
        // string tells the service to connect.
        intent.putExtra("info.accessibility_service.speekie.extras.EXTRA_CLIENT_SERVER", service);
        getActivity().startService(intent);
    }

    private void disconnectFromServer() {
        Intent intent = new Intent(getActivity(), ClientManager.class);
        intent.setAction("info.accessibility_service.speekie.action.ACTION_CLIENT_DISCONNECT");
        // Only the action is sent; no server extra is attached for a disconnect.
        getActivity().startService(intent);
    }

    private void showConnectingDialog() {
        connectingDialog = ProgressDialogFragment.createBuilder(getContext(), getFragmentManager())
                .setTitle(R.string.receive_dialog_connecting)
                .show();
    }

    private void dismissConnectingDialog() {
        // The dialog is skipped while paused, when no connect has happened yet, and when it is no
        // longer added. A dialog left open while paused stays up after onResume until another
        // ConnectEvent arrives.
        if (!paused && connectingDialog != null && connectingDialog.isAdded()) {
            connectingDialog.dismiss();
        }
    }

    private void notifyAdapterChanged() {
        // The bus subscriptions live until onDestroy, so an event can arrive when the fragment is
        // detached or before onViewCreated has built the adapter.
        if (isAdded() && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The OK button is the negative button here, and dismissing the dialog is all it needs to do.
     */
    @Override
    public void onNegativeButtonClicked(int requestCode) {
        // ignore
    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {
        // ignore
    }
}
