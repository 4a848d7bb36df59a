package de.belmeza.yellowfleetapp.chat;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;

import java.util.ArrayList;

/**
 * Module monitor of the messages (module MESSAGES): shows how many received text messages are
 * still unread. The count comes from {@link ChatMessageObserver}, which publishes every change as
 * {@link FlowEvent#UNREAD_MESSAGE_COUNT}.
 */
public class MessageObserver extends ModuleObserver
{
    // 0 means not subscribed
    private long mUnreadSubscription = 0;

    public MessageObserver()
    {
        super(ModuleManager.EModule.MESSAGES.mask());
    }

    /**
     * @return the number of received messages that are not read yet
     */
    public static int getCount()
    {
        return ChatMessageObserver.instance().getUnreadCount();
    }

    @Override
    protected void init()
    {
    }

    @Override
    public void start()
    {
        if (mUnreadSubscription == 0)
            mUnreadSubscription = Flow.instance().subscribe(FlowEvent.UNREAD_MESSAGE_COUNT, count -> update(false));

        update(true);
    }

    @Override
    public void stop()
    {
        if (mUnreadSubscription != 0)
        {
            Flow.instance().unsubscribe(mUnreadSubscription);
            mUnreadSubscription = 0;
        }
    }

    @Override
    public void update(boolean force)
    {
        final int count = getCount();
        // Counts below 10 show exactly; larger ones round down to tens with a plus.
        final String value = count < 10 ? String.valueOf(count) : (count / 10 * 10) + "+";
        final String info = getString(R.string.unread);

        ChainableFuture.runAsyncUI(() -> set(value, info, force));
    }

    @Override
    protected ArrayList<String> getMeasurementTitles()
    {
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.messages));
        return list;
    }

    @Override
    protected ArrayList<String> getMeasurementValues()
    {
        ArrayList<String> list = new ArrayList<>();
        list.add("00");
        return list;
    }

    @Override
    protected ArrayList<String> getMeasurementInfos()
    {
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.unread));
        return list;
    }
}
