/*
 * Hosts the donation settings screen: it sets up a toolbar with a white title, then reads the
 * DA_SCREEN extra to place either the goal fragment or the alerts settings fragment in
 * R.id.container. The useWizard flag chooses between the wizard fragments and the plain ones, and
 * it also decides whether back presses go to the wizard.
 */
package com.zenvatix.vkkast.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import com.zenvatix.vkkast.R;

import javax.annotation.Nullable;

public class DASettingsActivity extends AppCompatActivity {
    /**
     * These are the values for the DA_SCREEN extra; an intent without the extra gets PARAM_DA.
     */
    public static final int PARAM_GOALS = 1;
    public static final int PARAM_DA = 2;

    public static final String DA_SCREEN = "DA_SCREEN";

    /**
     * Kept as a field so onBackPressed can tell which kind of fragment was placed.
     */
    private boolean useWizard = false;

    /**
     * Set only when a wizard fragment is created, and null otherwise.
     */
    @Nullable
    private DANewAbstract daFragment;

    @Override
    public void onBackPressed() {
        // Back goes to the wizard fragment only when useWizard is set and a fragment exists.
        if (useWizard && daFragment != null) {
            daFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dasettings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.donations));
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        Intent intent = getIntent();
        // With useWizard false, the transactions below place DAGoalFragment or DASettingsFragment,
        // and daFragment stays null.
        useWizard = false;

        toolbar.setVisibility(View.VISIBLE);
        ButterKnife.bind(this);
        // Values other than 1 and 2 reach the default branch and leave the container empty.
        int screen = intent.getIntExtra(DA_SCREEN, PARAM_DA);
        switch (screen) {
            case PARAM_GOALS:
                if (useWizard) {
                    daFragment = DANewGoalFragment.newInstance();
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, useWizard ? daFragment : DAGoalFragment.newInstance())
                        .commit();
                break;
            case PARAM_DA:
                if (useWizard) {
                    daFragment = DANewSettingsFragment.newInstance();
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, useWizard ? daFragment : DASettingsFragment.newInstance())
                        .commit();
                break;
            default:
                break;
        }
    }
}
