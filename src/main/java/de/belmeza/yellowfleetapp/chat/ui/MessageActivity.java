package de.belmeza.yellowfleetapp.chat.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

/**
 * Screen of the MESSAGES module: hosts the MessageFragment (the chat with the dispatcher). The
 * intent's extras (e.g. the message to scroll to from the inbox) become the fragment's arguments.
 */
public class MessageActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setModule(ModuleManager.EModule.MESSAGES.mask());

        setContentView(R.layout.activity_container);

        // Only a fresh start adds the fragment; after recreation the fragment manager restores it.
        if (savedInstanceState == null)
        {
            final MessageFragment fragment = new MessageFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, fragment).commit();
        }

        final ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.setTitle(R.string.messages);
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
