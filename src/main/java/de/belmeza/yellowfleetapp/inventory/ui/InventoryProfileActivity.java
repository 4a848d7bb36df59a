/*
 * Lists the inventory assets that belong to one profile and opens an asset's detail screen on tap.
 * The activity adds InventoryProfileFragment only on first creation; the fragment takes the
 * profile UUID and title from the activity intent and registers a storage observer that collects
 * each Entity holding a profile with that UUID, handing the list to onLoadFinished. There the
 * entities become one flat list of section rows, keyed by the title's first letter or "#" for a
 * blank title, and item rows, which InventoryAdapter draws with two layouts told apart by the
 * ViewHolder tag. Tapping an item starts InventoryActivity with the same extra keys, now carrying
 * the asset's own UUID and title.
 */
package de.belmeza.yellowfleetapp.inventory.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import de.belmeza.lib.inventory.Entity;
import de.belmeza.lib.inventory.InvCore;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class InventoryProfileActivity extends BaseActivity {

  // Inventory extras
  public static final String PARAMETER_TITLE = "param_title";
  public static final String PARAMETER_UUID  = "param_uuid";

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_container);
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

    // On recreation the fragment manager restores the existing fragment, so adding one again would
    // stack a second copy.
    if (savedInstanceState == null) {
      // During initial setup, plug in the profile fragment.
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.fragmentXml, new InventoryProfileFragment())
          .commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Home finishes the activity, and the item is still passed to super.
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  public static class InventoryProfileFragment extends ListFragment {

    /**
     * LOG TAG
     */
    private final static String TAG = "InventoryProfileF";

    private UUID mProfileId;

    @Override
    public void onAttach(@NonNull Context context) {
      super.onAttach(context);

      // UUID.fromString throws when the extra is missing or malformed, which fails the attach.
      mProfileId = UUID.fromString(requireActivity().getIntent().getStringExtra(PARAMETER_UUID));

      // Each load starts from a fresh empty list and runs the accumulator once per inventory
      // entity; the finished list goes to onLoadFinished.
      getLifecycle().addObserver(InvCore.storage_obtainAnyObserver(
          TAG,
          true,
          x -> new ArrayList<>(),
          (data, inventory) -> {
            // The labelled break stops at the first matching profile, so an entity holding the
            // profile twice is still added only once.
            PROFILES:
            for (Entity.Profile profile : inventory.profiles()) {
              if (profile.uuid().equals(mProfileId)) {
                data.add(inventory);
                break PROFILES;
              }
            }
          },
          null,
          this::onLoadFinished
      ));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      Logger.get().d(TAG, "onViewCreated()");
      super.onViewCreated(view, savedInstanceState);
      BaseActivity baseActivity = ((BaseActivity) requireActivity());
      baseActivity.getSupportActionBar().setTitle(getActivity().getString(R.string.inventory_overview));
      baseActivity.getSupportActionBar().setSubtitle(getActivity().getIntent().getStringExtra(PARAMETER_TITLE));
      // The empty view comes from fragment_list and is cast to TextView.
      TextView tw = (TextView) getListView().getEmptyView();
      tw.setText(R.string.empty_inventory_search);

      // The adapter starts empty and is filled by onLoadFinished; Garmin devices get their own
      // item layout.
      setListAdapter(new InventoryAdapter(
              getActivity(),
              (Device.get().isGarmin()) ? R.layout.list_item_gen_single_garmin : R.layout.list_item_gen_single,
              android.R.id.text1,
              new ArrayList<>()));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
      Logger.get().d(TAG, "onListItemClick() " + position);
      try {
        InventoryItem item = (InventoryItem) listView.getItemAtPosition(position);
        // Item rows start InventoryActivity and fall through to super; section rows return without
        // calling super; an exception is logged only when logging is enabled and super is still
        // called.
        switch (item.getType()) {
          case InventoryItem.TYPE_ITEM:
            Intent inventoryActivity = new Intent(getActivity(), InventoryActivity.class);

            Entity entity = item.getItem();
            inventoryActivity.putExtra(InventoryProfileActivity.PARAMETER_UUID,  entity.uuid().toString());
            inventoryActivity.putExtra(InventoryProfileActivity.PARAMETER_TITLE, entity.title());
            startActivity(inventoryActivity);
            break;
          case InventoryItem.TYPE_SECTION:return;
        }
      } catch (Exception e) {
        if (Logger.get().isEnabled()) Logger.get().a(TAG, "onListItemClick()", e);
      }

      super.onListItemClick(listView, view, position, id);
    }

    @SuppressLint("SetTextI18n")
    private void onLoadFinished(@NonNull ArrayList<Entity> data, boolean force) {
      Logger.get().d(TAG, "onLoadFinished() Data: " + data.size());

      try {
        InventoryAdapter adapter = (InventoryAdapter) getListAdapter();
        if (adapter == null) {
          return;
        }
        if (data.isEmpty()) {
          adapter.clear();
          adapter.notifyDataSetChanged();
          return;
        }

        InventoryItem lastItem = null;
        ArrayList<InventoryItem> aAddItems = new ArrayList<>();
        for (Entity inv : data) {
          String title = "";
          // Takes the first UTF-16 char and upper-cases it with the default locale, so "apple" and
          // "Axe" share the header "A".
          if(!inv.title().isBlank()){
              title = inv.title().substring(0, 1).toUpperCase();
          }else{
              title = "#";
          }
          // lastItem only ever points to a section row, so its title is never null here.
          if ((lastItem == null) || !lastItem.getTitle().equals(title)) {
            lastItem = new InventoryItem(InventoryItem.TYPE_SECTION, title);
            aAddItems.add(lastItem);
          }
          aAddItems.add(new InventoryItem(InventoryItem.TYPE_ITEM, inv));
        }

        adapter.clear();
        adapter.addAll(aAddItems);
        adapter.notifyDataSetChanged();
      } catch (Exception e) {
        Logger.get().a(TAG, "onLoadFinished()", e);
        new AlertDialog.Builder(requireActivity())
                .setTitle(requireActivity().getTitle())
                .setMessage(R.string.load_error_inventories)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> requireActivity().finish())
                .show();
      }
    }

    @SuppressLint("SetTextI18n")
    private static class InventoryAdapter extends ArrayAdapter<InventoryItem> {
      private final LayoutInflater mLayoutInflater;
      private final int mResource;

      public InventoryAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull List<InventoryItem> objects) {
        super(context, resource, textViewResourceId, objects);
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mResource = resource;
      }

      /**
       * A recycled view is reused only when its holder type matches the row's type; otherwise a
       * view of the right type is inflated, e.g. a recycled item row offered for a section
       * position is replaced by a new section view.
       */
      public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        InventoryItem oItem = getItem(position);

        View v = convertView;
        // requireNonNull throws when getItem returns null for the position.
        if ((v == null) && (Objects.requireNonNull(oItem).getType() == InventoryItem.TYPE_SECTION)) {
          holder = new ViewHolder();
          v = createSectionView(parent, holder);
          v.setTag(holder);
        } else if (v == null && oItem.getType() == InventoryItem.TYPE_ITEM) {
          holder = new ViewHolder();
          v = createItemView(parent, holder);
          v.setTag(holder);
        } else {
          holder = (ViewHolder) v.getTag();
          if (holder.Type != oItem.getType()) {
            holder = new ViewHolder();

            switch (oItem.getType()) {
              case InventoryItem.TYPE_ITEM:
                v = createItemView(parent, holder);
                break;
              case InventoryItem.TYPE_SECTION:
                v = createSectionView(parent, holder);
                break;
            }

            v.setTag(holder);
          }
        }

        if (oItem.getType() == InventoryItem.TYPE_SECTION) {
          holder.Title.setText(oItem.getTitle());
        }
        if (oItem.getType() == InventoryItem.TYPE_ITEM) {
          holder.Title.setText(oItem.getItem().title());
        }

        return v;
      }

      private View createSectionView(ViewGroup parent, ViewHolder holder) {
        View v = mLayoutInflater.inflate(R.layout.list_item_section, parent, false);
        // Setting a click listener, even null, makes the header view clickable, so it consumes
        // taps on section rows.
        v.setOnClickListener(null);
        holder.Type = InventoryItem.TYPE_SECTION;
        holder.Title = v.findViewById(android.R.id.text1);
        return v;
      }

      private View createItemView(ViewGroup parent, ViewHolder holder) {
        // Uses the layout chosen in the constructor, Garmin or standard.
        View v = mLayoutInflater.inflate(mResource, parent, false);
        holder.Type = InventoryItem.TYPE_ITEM;

        holder.Title = v.findViewById(android.R.id.text1);

        return v;
      }

      /**
       * Type records which layout the view was inflated from, so getView can tell whether a
       * recycled view fits.
       */
      public static class ViewHolder {
        public TextView Title;
        public byte Type;
      }
    }

    /**
     * A row is either a section, with only a title, or an item, with only an entity; the other
     * field stays null.
     */
    private static class InventoryItem {

      public static final byte TYPE_ITEM = 0;
      public static final byte TYPE_SECTION = 1;
      private final byte mType;
      private Entity mItem;
      private String mTitle;

      public InventoryItem(byte type, String title) {
        this.mType = type;
        this.mTitle = title;
      }

      public InventoryItem(byte type, Entity item) {
        this.mType = type;
        this.mItem = item;
      }

      public String getTitle() {
        return mTitle;
      }

      public byte getType() {
        return mType;
      }

      public Entity getItem() {
        return mItem;
      }
    }
  }
}
