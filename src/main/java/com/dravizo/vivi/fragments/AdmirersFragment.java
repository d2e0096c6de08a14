/*
 * Reuses the match list's fetching, storing and display. Only the member type and the endpoint
 * held in the inherited fields change.
 */
package com.dravizo.vivi.fragments;

/**
 * Home's second tab: the members who sent this user a charm, stored as MemberEntry rows of type 2
 * and listed, fetched and refreshed as the matches are.
 */
public class AdmirersFragment extends MatchListFragment {

    public AdmirersFragment() {
        memberType = 2;
        listUrl = "https://www.service.example/index.php/api/useradmirers";
    }
}
