/*
 * Inflates the agreement layout and sets its text view to the user_agreement string resource,
 * formatted with the intent's company_name extra; MainActivity starts it for forum-thread links on
 * the shop page.
 */
package co.telnofen.bxsdkdemo.ui.start;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import co.telnofen.bxsdkdemo.R;

/**
 * Shows the user agreement, naming the company passed as the "company_name" extra.
 */
public class UserAgreementActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        TextView agreement = findViewById(R.id.agreement);
        agreement.setText(getString(R.string.user_agreement, getIntent().getStringExtra("company_name")));
    }
}
