/*
 * Shows one checkbox for curated-list notifications, set from Notifier's stored state, and flips
 * that state when the surrounding toggle layout is tapped. Each tap reads the current state from
 * Notifier, not from the checkbox, and then sets the checkbox to match the new state.
 */
package com.belvara.bijou.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.belvara.bijou.R;
import com.belvara.bijou.data.model.Notifier;

public class NotificationSettingsFragment extends Fragment {

    private CheckBox curatedCheckBox;

    private View curatedToggleView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        curatedCheckBox = (CheckBox) view.findViewById(R.id.curated_checkbox);
        curatedToggleView = view.findViewById(R.id.curated_toggle_layout);

        curatedCheckBox.setChecked(Notifier.isActive(view.getContext(), Notifier.NotificationType.CURATED_LISTS));

        // The toggle is driven from the layout's click listener, and the checkbox is only changed
        // from code here.
        curatedToggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditorsChoiceNotification(Notifier.NotificationType.CURATED_LISTS);
            }
        });
    }

    /**
     * When the type is active, notifications are disabled, the box is unchecked and the type
     * deactivated; otherwise the box is checked and the type activated. It updates curatedCheckBox
     * whatever type is passed.
     */
    private void toggleEditorsChoiceNotification(Notifier.NotificationType notificationType) {
        Context c = getActivity();
        // turning this notification off also disables notifications in the notifier
        if (Notifier.isActive(c, notificationType)) {
            Notifier.disableNotifications(c);
            curatedCheckBox.setChecked(false);
            Notifier.deactivateNotification(c, notificationType);
        } else {
            curatedCheckBox.setChecked(true);
            Notifier.activateNotification(c, notificationType);
        }
    }
}
