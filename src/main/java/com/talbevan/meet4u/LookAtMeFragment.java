package com.talbevan.meet4u;

import androidx.fragment.app.Fragment;

import com.talbevan.android.meetserver.models.User;

/**
 * The featured users. Only what PaymentsDialog calls is here so far; the screen's own issue gives
 * it its content.
 */
public class LookAtMeFragment extends Fragment {

    public void refresh(User user) {
    }
}
