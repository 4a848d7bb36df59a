/*
 * Hosts the chat fragment of the messages module: the base host activity receives the module mask
 * and the title string, and the one fragment it asks for is created with this activity's intent
 * extras as its arguments.
 */
package de.belmeza.yellowfleetapp.chat.ui;

import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.ui.ModuleHostActivity;

/**
 * Screen of the MESSAGES module: hosts the MessageFragment (the chat with the dispatcher). The
 * intent's extras (e.g. the message to scroll to from the inbox) become the fragment's arguments.
 */
public class MessageActivity extends ModuleHostActivity
{
    public MessageActivity()
    {
        super(ModuleManager.EModule.MESSAGES.mask(), R.string.messages);
    }

    @Override
    protected Fragment createFragment()
    {
        final MessageFragment fragment = new MessageFragment();
        // The extras pass through as they are; with no extras getExtras() returns null and the
        // fragment gets no arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
