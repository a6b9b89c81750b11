/*
 * Shows the user agreement screen with two links and two buttons. Each link opens an in-app web
 * page: one for the registration agreement and one for the policy address, both taken from
 * MyCenterFragment. Decline closes the screen and stores nothing. Agree saves a true flag in
 * preferences, launches MainActivity and closes this screen.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import android.support.annotation.NonNull;

import com.pelvevik.autorun.fragment.MyCenterFragment;
import com.pelvevik.autorun.tools.PrefUtils;

public class UserAgreementActivity extends Activity
{

    /**
     * Starts this screen on top of the given activity with a plain explicit intent and no extra
     * flags.
     */
    public static void start(Activity activity)
    {
        Intent intent = new Intent(activity, UserAgreementActivity.class);
        activity.startActivity(intent);
    }

    private View registerAgreementView;
    private View userAgreementView;
    private View declineButton;
    private View agreeButton;

    @Override
    protected void onCreate(@NonNull Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        // If any view id is missing from the layout, findViewById returns null and the next
        // setOnClickListener throws. The catch only prints it, and any listeners after that point
        // are never attached.
        try
        {
            registerAgreementView = findViewById(R.id.agreement1);
            userAgreementView = findViewById(R.id.agreement2);
            declineButton = findViewById(R.id.button1);
            agreeButton = findViewById(R.id.button2);

            registerAgreementView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    WebViewActivity.start(UserAgreementActivity.this, MyCenterFragment.getRegisterAgreementUrl(UserAgreementActivity.this.getApplicationContext()), getString(R.string.register_agreement));
                }
            });

            userAgreementView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    WebViewActivity.start(UserAgreementActivity.this, MyCenterFragment.getPolicyUrl(UserAgreementActivity.this.getApplicationContext()), getString(R.string.user_agreement2));
                }
            });

            declineButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    UserAgreementActivity.this.finish();
                }
            });

            agreeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The preference key must be read back with exactly this spelling.
                    PrefUtils.putBoolean(UserAgreementActivity.this.getApplicationContext(),"agree_user_agreenment", true);
                    MainActivity.launch(UserAgreementActivity.this);
                    // Finishing after the launch means Back from the main screen does not return
                    // here.
                    UserAgreementActivity.this.finish();
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
