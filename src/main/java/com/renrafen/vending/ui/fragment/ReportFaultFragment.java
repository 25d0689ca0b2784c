package com.renrafen.vending.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.BusManager;

/**
 * The kinds of machine fault the user can report. A choice is posted as FaultTypeSelectedEvent:
 * 0 the machine does not dispense, 1 the connection fails (diagnostic), 2 the machine is off,
 * 3 a box fault.
 */
public class ReportFaultFragment extends Fragment {

    public static final String TAG = "ReportFaultFragment";

    public static class FaultTypeSelectedEvent {
        public final int faultType;

        public FaultTypeSelectedEvent(int faultType) {
            this.faultType = faultType;
        }
    }

    public static ReportFaultFragment newInstance() {
        return new ReportFaultFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_report_fault, container, false);
        int[] buttons = {R.id.faultNotDispensing, R.id.faultDiagnostic, R.id.faultMachineOff, R.id.faultBox};
        for (int i = 0; i < buttons.length; i++) {
            final int faultType = i;
            root.findViewById(buttons[i]).setOnClickListener(v -> BusManager.getInstance().post(new FaultTypeSelectedEvent(faultType)));
        }
        return root;
    }
}
