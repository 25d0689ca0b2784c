/*
 * Keeps two parallel lists, the scanned devices and their labels in the adapter, filled from
 * NewDeviceFound bus events while the fragment is resumed. A row tap is turned back into the
 * device at the same position and posted as OnReportDeviceItemClick. ItemLoadCompleteEvent marks
 * the end of a scan, and retry empties both lists before asking for a new one. Log sending and the
 * progress bar are delegated to the host activity, which must implement SendLogErrorListener.
 */
package com.renrafen.vending.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.DiagnosticConnectionErrorEvent;
import com.renrafen.vending.manager.eventbus.event.DiagnosticResultSuccessEvent;
import com.renrafen.vending.manager.eventbus.event.ItemLoadCompleteEvent;
import com.renrafen.vending.manager.eventbus.event.NewDeviceFound;
import com.renrafen.vending.manager.eventbus.event.OnReportDeviceItemClick;
import com.renrafen.vending.manager.eventbus.event.RetryScanInDiagnosticSessionEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices that the diagnostic scan of ReportDiagnosticSelectVMActivity finds. Tapping one
 * asks the activity to test the connection to it; the outcome is shown here. With no device
 * found, the user can send the app's log as a report or scan again.
 */
public class ReportDiagnosticSelectVMFragment extends Fragment {

    public static final String TAG = "ReportDiagnosticSelectVMFragment";
    private static final String IS_BLUETOOTH_ENABLED = "IS_BLUETOOTH_ENABLED";
    private static final String TITLE = "TITLE";

    /** Implemented by the host, which sends the logs and shows the connection progress. */
    public interface SendLogErrorListener {
        void sendLogError();

        void sendDiagnosticLogError();

        void hideProgressBar();
    }

    /**
     * Index i here always matches row i of the adapter, because both are appended together in
     * onNewDeviceFound and cleared together on retry.
     */
    private final List<NewDeviceFound> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView resultText;
    private View sendLogButton;

    public static ReportDiagnosticSelectVMFragment newInstance(boolean isBluetoothEnabled) {
        // The one-argument form uses the diagnostic screen's own title.
        return newInstance(isBluetoothEnabled, R.string.screen_report_diagnostic);
    }

    /** The list under another title, for a report that picks a machine (ReportSelectVMActivity). */
    public static ReportDiagnosticSelectVMFragment newInstance(boolean isBluetoothEnabled, @StringRes int title) {
        ReportDiagnosticSelectVMFragment fragment = new ReportDiagnosticSelectVMFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_BLUETOOTH_ENABLED, isBluetoothEnabled);
        args.putInt(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_report_diagnostic, container, false);
        ((TextView) root.findViewById(R.id.diagnosticTitle)).setText(requireArguments().getInt(TITLE));
        resultText = root.findViewById(R.id.diagnosticResult);
        sendLogButton = root.findViewById(R.id.diagnosticSendLog);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = root.findViewById(R.id.diagnosticDevices);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The row position indexes devices directly, which relies on the two lists staying in
            // the same order.
            NewDeviceFound device = devices.get(position);
            BusManager.getInstance().post(new OnReportDeviceItemClick(device.deviceAddress, device.deviceName));
        });
        sendLogButton.setOnClickListener(v -> listener().sendLogError());
        root.findViewById(R.id.diagnosticRetry).setOnClickListener(v -> {
            // Clearing devices here also resets the duplicate check, so a device found in the
            // previous scan is listed again.
            devices.clear();
            adapter.clear();
            resultText.setText(null);
            BusManager.getInstance().post(new RetryScanInDiagnosticSessionEvent());
        });
        // Without Bluetooth no scan runs, so nothing will be found.
        if (!requireArguments().getBoolean(IS_BLUETOOTH_ENABLED)) {
            // Passing null is possible because the handler never reads its event. It shows the
            // no-device text and the send-log button at once.
            onItemLoadComplete(null);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        BusManager.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusManager.getInstance().unregister(this);
    }

    private SendLogErrorListener listener() {
        // The cast throws ClassCastException when the host activity does not implement
        // SendLogErrorListener.
        return (SendLogErrorListener) requireActivity();
    }

    /** A device is listed once, by address. */
    @Subscribe
    public void onNewDeviceFound(NewDeviceFound event) {
        for (NewDeviceFound device : devices) {
            // Only the address decides duplicates, so the same address with a different name is
            // still skipped.
            if (device.deviceAddress.equals(event.deviceAddress)) return;
        }
        devices.add(event);
        // A device without a name is labelled by its address.
        adapter.add(event.deviceName != null ? event.deviceName : event.deviceAddress);
        // Once any device is found, sending the log as a report is no longer offered.
        sendLogButton.setVisibility(View.GONE);
    }

    @Subscribe
    public void onItemLoadComplete(ItemLoadCompleteEvent event) {
        // When devices were found the result text is left untouched, so the list alone shows the
        // outcome.
        if (devices.isEmpty()) {
            resultText.setText(R.string.diagnostic_no_device);
            sendLogButton.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onDiagnosticResultSuccess(DiagnosticResultSuccessEvent event) {
        // The host's progress bar is hidden before the outcome is written.
        listener().hideProgressBar();
        resultText.setText(R.string.diagnostic_success);
    }

    /** A failed connection test sends the log along, without a dialog. */
    @Subscribe
    public void onDiagnosticConnectionError(DiagnosticConnectionErrorEvent event) {
        listener().hideProgressBar();
        resultText.setText(R.string.diagnostic_error);
        listener().sendDiagnosticLogError();
    }
}
