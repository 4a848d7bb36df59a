/*
 * Shows a dialog that the user cannot cancel while a TCP connection is being set up, updates its
 * text for each step published through Flow, and then replaces it with a result dialog. The
 * constructor inflates the view and subscribes to step events before init starts the connection.
 * When the connection future completes, a first UI-thread stage releases the subscription and
 * dismisses the progress dialog. A second stage chained after it shows the outcome.
 */
package de.belmeza.yellowfleetapp.core.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.communication.EstablishTCPConnection;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;

import java.util.Objects;

/**
 * GUI for {@link EstablishTCPConnection}
 */
public class GUIEstablishTCPConnection {

  @NonNull
  private final View mView;
  /**
   * Text view inside mView that setProgress rewrites with the description of the current step.
   */
  @NonNull
  private final TextView mMessage;
  /**
   * Token returned by Flow for the step subscription; it is needed to unsubscribe once the
   * connection attempt has completed.
   */
  private final long mToken;

  public GUIEstablishTCPConnection(@NonNull Fragment parent) {
    mView = LayoutInflater.from(parent.requireContext()).inflate(R.layout.dialog_establish_tpc_connection, null);
    mMessage = mView.findViewById(R.id.tvStep);
    // Subscribing before init starts the connection means setProgress is already registered when
    // the first step event is published.
    mToken = Flow.instance().subscribe(FlowEvent.STEP_ESTABLISH_TCP_CONNECTION, this::setProgress);

    init(parent);
  }

  private void init(@NonNull Fragment parent) {
    // The progress dialog cannot be cancelled by the user, so it stays open until the first
    // completion stage below dismisses it.
    BaseDialog dialog = BaseDialogInline.advance(parent,
                                                 123,
                                                 new BaseDialog.Builder(parent)
                                                     .setTitle(R.string.establish_tcp_connection_title)
                                                     .setView(mView)
                                                     .setCancelable(false),
                                                 (f, v) -> {
                                                 }
    ).showForResult(123);

    // Runs for success and for failure alike, so step updates always stop and the progress dialog
    // always closes before any result is shown.
    EstablishTCPConnection.execute().whenCompleteUI((v, t) -> {
                                                      Flow.instance().unsubscribe(mToken);
                                                      Objects.requireNonNull(dialog).dismiss();
                                                    }
    ).whenCompleteUI((v, t) -> {
                       // A null throwable means success, and v is then the final step whose finish
                       // message is shown; any failure shows the finish message of the ERROR step
                       // instead.
                       if (t == null)
                         finalDialog(EstablishTCPConnection.STEP.getFinishMessage(v), parent);
                       else
                         finalDialog(EstablishTCPConnection.STEP.getFinishMessage(EstablishTCPConnection.STEP.ERROR), parent);
                     }
    );
  }

  /**
   * Shows the outcome with an OK button; its result callback is empty, so closing it triggers
   * nothing further.
   */
  private void finalDialog(@StringRes int message, @NonNull Fragment parent) {
    BaseDialogInline.advance(parent,
                             123,
                             new BaseDialog.Builder(parent)
                                 .setTitle(R.string.establish_tcp_connection_title)
                                 .setMessage(message)
                                 .setPositiveButton(android.R.string.ok)
                                 .setCancelable(false),
                             (f, v) -> {
                             }
    ).showForResult(123);
  }

  /**
   * Called for each step event published by Flow; the text change is posted to the GUI executor
   * because views may only be changed on the UI thread.
   */
  private void setProgress(@NonNull EstablishTCPConnection.STEP step) {
    int message = EstablishTCPConnection.STEP.getDescription(step);
    // A description of -1 marks a step with no text, and the message shown so far stays in place.
    if (message == -1) return;
    ChainableFuture.runAsync(() -> mMessage.setText(message), new ChainableFuture.GuiExecutor());
  }
}
