/*
 * Starts the driver scoring screen and hosts a DriverScoringMediatorUi in its container. launch
 * encodes the source and range as ordinals in intent extras, and onCreate decodes them into the
 * fragment on first creation only.
 */
package de.belmeza.yellowfleetapp.core.states.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

public class DriverScoringSurface extends BaseActivity {

  static final String TAG = "DriverRankingBase";

  /**
   * The same key serves both the intent extra and the fragment's saved state, since Source.from
   * and Source.to both use it.
   */
  private static final String EXTRA_PARAM_SOURCE = DriverScoringSurface.class.getName() + ".source";
  static final String EXTRA_PARAM_RANGE_ON_LAUNCH = DriverScoringSurface.class.getName() + ".range.on.launch";

  public static void launch(@NonNull Activity from, @NonNull Source source, @NonNull DriverScoringMediatorUi.Range range) {
    from.startActivity(
        new Intent(from, DriverScoringSurface.class)
            .putExtra(EXTRA_PARAM_SOURCE, source.ordinal())
            .putExtra(EXTRA_PARAM_RANGE_ON_LAUNCH, range.ordinal()));
  }

  public enum Source {

    RANKING(R.string.driver_ranking_title),
    EVALUATION(R.string.driver_evaluation_title);

    private final int mName;

    Source(int name) {
      mName = name;
    }

    int getName() {
      return mName;
    }

    @NonNull
    static Source from(@Nullable Bundle bundle) {
      // A null bundle or a missing key reads as 0, which is RANKING, and an unknown ordinal also
      // falls back to RANKING.
      int ord = bundle == null ? 0 : bundle.getInt(EXTRA_PARAM_SOURCE, 0);
      for (var choice : Source.values())
        if (choice.ordinal() == ord) return choice;
      return Source.RANKING;
    }

    void to(@NonNull Bundle bundle) {
      bundle.putInt(EXTRA_PARAM_SOURCE, ordinal());
    }
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.activity_container);

    if (getSupportActionBar() != null)
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // On recreation the fragment manager restores the existing fragment, so adding it again would
    // put a second one into the container.
    if (state == null) {
      getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.fragmentXml, new DriverScoringMediatorUi(Source.from(getIntent().getExtras()), DriverScoringMediatorUi.Range.from(getIntent())))
          .commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The Up button closes this activity; every other item is reported as not handled.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return false;
  }
}
